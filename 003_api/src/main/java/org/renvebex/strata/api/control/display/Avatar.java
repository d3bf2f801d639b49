package org.renvebex.strata.api.control.display;

import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.visual.Visual;

/**
 * Shows a person's image, initials or icon, with optional name text and
 * a badge counter.
 *
 * <p>The graphic comes from a {@link #setVisual visual}, a
 * {@link #setSprite sprite} or the {@link #initials}; {@link #setGroup(boolean)
 * group} marks a group avatar.
 *
 * <p>Style keys: {@code avatar.background}, {@code avatar.frame},
 * {@code avatar.radius}, {@code avatar.initials}, {@code avatar.placeholder},
 * {@code avatar.placeholder.group}, {@code badge.background},
 * {@code badge.text} and {@code badge.padding}.
 */
public interface Avatar extends Component<Avatar>, HasCursor<Avatar>, HasTooltip<Avatar>, HasContextMenu<Avatar> {

    /**
     * The avatar's own style keys share the "avatar." prefix; the badge keys below do not, so a
     * theme styles them under "badge." instead.
     */
    String STYLE_BACKGROUND = "avatar.background";
    String STYLE_FRAME = "avatar.frame";
    String STYLE_RADIUS = "avatar.radius";
    String STYLE_INITIALS = "avatar.initials";
    String STYLE_PLACEHOLDER = "avatar.placeholder";
    String STYLE_PLACEHOLDER_GROUP = "avatar.placeholder.group";
    String STYLE_BADGE = "badge.background";
    String STYLE_BADGE_TEXT = "badge.text";
    String STYLE_BADGE_PADDING = "badge.padding";

    /**
     * The default avatar size, in pixels.
     */
    float DEFAULT_SIZE = 24f;

    /**
     * The badge counter ceiling.
     */
    int MAX_BADGE = 99;

    /**
     * The opaque application value.
     */
    PropertyKey<Avatar, Object> VALUE = PropertyKey.of("avatar.value", avatar -> avatar.value().orElse(null), Avatar::setValue);

    /**
     * The displayed name; a null value is stored as empty text.
     */
    PropertyKey<Avatar, Text> NAME = PropertyKey.of(
            "avatar.name",
            Avatar::name,
            (avatar, name) -> avatar.setName(name == null ? Text.empty() : name)
    );

    /**
     * The badge counter.
     */
    PropertyKey<Avatar, Integer> BADGE = PropertyKey.of("avatar.badge", Avatar::badge, Avatar::setBadge);

    /**
     * Empty when no application value is set; the VALUE key maps that empty state to null.
     */
    Optional<Object> value();

    Avatar setValue(Object value);

    Optional<SpriteId> sprite();

    Avatar setSprite(SpriteId sprite);

    Optional<Visual> visual();

    Avatar setVisual(Visual visual);

    Text name();

    Avatar setName(Text name);

    /**
     * Convenience overload that wraps the string with Text.of before delegating to the Text
     * setter.
     */
    default Avatar setName(final String name) {
        return this.setName(Text.of(name));
    }

    String initials();

    Avatar setInitials(String initials);

    boolean isGroup();

    Avatar setGroup(boolean group);

    float avatarSize();

    Avatar setAvatarSize(float size);

    int badge();

    Avatar setBadge(int badge);

    Optional<Visual> badgeVisual();

    Avatar setBadgeVisual(Visual badgeVisual);

    /**
     * Snapshot of the avatar's data; name and initials must be non-null, while value may be null.
     */
    record State(Object value, Text name, String initials, boolean group, int badge) {

        /**
         * Rejects a null name or initials, so a missing name must be passed as empty text, as the
         * NAME key does.
         */
        public State {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(initials, "initials");
        }

    }
}
