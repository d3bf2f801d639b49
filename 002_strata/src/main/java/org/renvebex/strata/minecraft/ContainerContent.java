package org.renvebex.strata.minecraft;

import net.minecraft.world.inventory.AbstractContainerMenu;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;

/**
 * Provides the component content for a container menu.
 */
@FunctionalInterface
public interface ContainerContent<M extends AbstractContainerMenu> {

  /**
   * Builds the content for the menu.
   *
   * @param factory the component factory
   * @param menu the container menu
   * @param panel the slot panel for this menu
   */
  Component<?> build(ComponentFactory factory, M menu, MenuPanel panel);
}
