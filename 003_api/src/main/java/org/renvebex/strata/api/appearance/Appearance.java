package org.renvebex.strata.api.appearance;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.visual.Visual;

/**
 * Describes how an application object is drawn: an icon, a display name, and a tooltip. {@link #as} reuses the appearance registered
 * for a mapped value; a {@link Builder builder} composes the aspects you actually provide.
 */
public interface Appearance<T> {

  /** An icon for the value, or empty for a text-only appearance. */
  default Optional<Visual> icon(T value) {
    return Optional.empty();
  }

  /** The display name, as styled text. */
  default Text name(T value) {
    // String.valueOf renders a null value as "null" and does not throw.
    return Text.of(String.valueOf(value));
  }

  /** The tooltip, or empty for no tooltip. */
  default Optional<Tooltip> tooltip(T value) {
    return Optional.empty();
  }

  static <T> Builder<T> builder() {
    return new Builder<>();
  }

  /** An appearance that maps each value and uses the registered appearance of the result. */
  static <T> Appearance<T> as(Function<? super T, ?> mapping) {
    // Checked eagerly; the mapping and registry lookup run again on every call, so registrations
    // made later still take effect.
    Objects.requireNonNull(mapping, "mapping");

    return new Appearance<>() {
      @Override
      public Optional<Visual> icon(T value) {
        return Strata.appearances().iconOf(mapping.apply(value));
      }

      @Override
      public Text name(T value) {
        return Strata.appearances().nameOf(mapping.apply(value));
      }

      @Override
      public Optional<Tooltip> tooltip(T value) {
        return Strata.appearances().tooltipOf(mapping.apply(value));
      }
    };
  }

  final class Builder<T> {

    private Function<? super T, ? extends Visual> icon;
    private Function<? super T, ? extends Text> name;
    private Function<? super T, ? extends Tooltip> tooltip;

    private Builder() {}

    public Builder<T> icon(Function<? super T, ? extends Visual> icon) {
      this.icon = Objects.requireNonNull(icon, "icon");
      return this;
    }

    public Builder<T> name(Function<? super T, ? extends Text> name) {
      this.name = Objects.requireNonNull(name, "name");
      return this;
    }

    public Builder<T> tooltip(Function<? super T, ? extends Tooltip> tooltip) {
      this.tooltip = Objects.requireNonNull(tooltip, "tooltip");
      return this;
    }

    public Appearance<T> build() {
      // Copies into locals so later changes to this builder do not alter appearances already
      // built.
      final Function<? super T, ? extends Visual> icon = this.icon;
      final Function<? super T, ? extends Text> name = this.name;
      final Function<? super T, ? extends Tooltip> tooltip = this.tooltip;

      return new Appearance<>() {
        @Override
        public Optional<Visual> icon(T value) {
          // A function returning null is treated as no icon, just like an unset one.
          return icon == null ? Optional.empty() : Optional.ofNullable(icon.apply(value));
        }

        @Override
        public Text name(T value) {
          // Unlike icon and tooltip, a provided name function must not return null, because the
          // name is always present.
          return name == null ? Text.of(String.valueOf(value)) : Objects.requireNonNull(name.apply(value), "name");
        }

        @Override
        public Optional<Tooltip> tooltip(T value) {
          return tooltip == null ? Optional.empty() : Optional.ofNullable(tooltip.apply(value));
        }
      };
    }
  }
}
