package org.renvebex.strata.minecraft;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.spi.ScreenHost;

/**
 * A host screen's own title, converted to a Minecraft {@link Component} and reused until the
 * title or the language changes. Stateful: it remembers what it last produced.
 */
final class HostTitle {

  private final boolean followsHost;

  /**
   * The title recorded by opened(); it is null until then, so a title never equals it before
   * opening.
   */
  private Text opened;
  private Text text;
  private Language language;
  private Component component;

  /**
   * @param followsHost whether the host's title is used even when it has not changed since the
   *     screen opened
   */
  HostTitle(boolean followsHost) {
    this.followsHost = followsHost;
  }

  /** Remembers the host's title as it was when the screen opened. */
  void opened(ScreenHost host) {
    opened = host.title();
  }

  /**
   * Returns the vanilla component to attach, reusing the previous conversion whenever it would
   * produce the same one.
   *
   * @param host the current host, or {@code null} once gone
   * @param given the Minecraft title to fall back to
   * @return the component to attach
   */
  Component get(ScreenHost host, Component given) {
    // No host, or a host without a screen: keep the Minecraft one.
    if (host == null || host.screen().isEmpty()) {
      return given;
    }
    var title = host.title();

    // The host's title has not changed since opening - keep the given one.
    if (!followsHost && title.equals(opened)) {
      return given;
    }
    var current = Language.getInstance();
    // The conversion depends on the active language as well as on the text, so a language switch
    // forces a rebuild even when the title is unchanged. Language is compared by identity.
    if (component == null || current != language || !title.equals(text)) {
      text = title;
      language = current;
      component = MinecraftText.component(title);
    }
    return component;
  }
}
