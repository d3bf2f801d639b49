/*
 * Defines the toolkit's built-in theme identifiers and builds the flat theme as one fluent builder
 * chain. The chain registers either a solid paint or a text style under dotted string keys grouped
 * by control, then calls build once at the end. The class holds no state of its own, and each call
 * to flat starts a new builder, so the theme's contents are exactly the literals written in that
 * method. Both identifiers live in the strata namespace.
 */
package org.renvebex.strata.api.theme;

import org.renvebex.strata.api.text.TextStyle;

/**
 * Text styles all start from TextStyle.DEFAULT and every one calls withColor. Only
 * button.link.text.hovered also calls withUnderline(true), and only slider.text also calls
 * withShadow(true). Some parts that are not labels still take text styles rather than paints, such
 * as window.close, window.close.hovered and avatar.initials, so whatever renders them looks them
 * up as text styles. A few groups near the end add keys for controls that appear earlier, such as
 * scroll.thumb.disabled and the slim scroll keys, and the textbox.suggestions keys. Searching by
 * key prefix finds a control's keys more reliably than reading one group.
 */
public final class Themes {

    /**
     * Built from namespace strata and path flat through ThemeId.of. flat passes FLAT.toString() to
     * Theme.builder, so the built theme's name is whatever text ThemeId renders for this id.
     * Changing either argument here therefore also renames the theme that flat produces, and keeps
     * the two in step.
     */
    public static final ThemeId FLAT = ThemeId.of("strata", "flat");

    /**
     * Uses the same strata namespace as FLAT and differs only in its path, platform.
     */
    public static final ThemeId PLATFORM = ThemeId.of("strata", "platform");

    /**
     * Blocks instantiation, since the class offers only static members and a static theme factory.
     */
    private Themes() {}

    /**
     * The toolkit's default flat theme.
     */
    public static Theme flat() {
        // Keys follow a control.part.state pattern, where suffixes such as hovered, pressed,
        // disabled, selected, focus and on name other states of the same part. Combined states
        // stack suffixes, as in button.selected.hovered or checkbox.checked.disabled. Keys are
        // plain strings, so the compiler cannot catch a misspelt or renamed key here or where it
        // is looked up. Each color is its own literal even when it repeats. For example,
        // 0xFF6A9FFF is used for button.focus, checkbox.mark, slider.thumb.hovered, radio.focus,
        // toggle.focus, split.divider.hovered and nav.indicator, so changing that accent means
        // editing every occurrence.
        return Theme.builder(FLAT.toString())
                // Buttons
                .paint("button.normal", Paint.solid(0xFF3C3F44))
                .paint("button.hovered", Paint.solid(0xFF4E525A))
                .paint("button.pressed", Paint.solid(0xFF2B2D31))
                .paint("button.disabled", Paint.solid(0xFF2A2A2A))
                .paint("button.focus", Paint.solid(0xFF6A9FFF))
                .paint("button.selected", Paint.solid(0xFF3A4D6E))
                .paint("button.selected.hovered", Paint.solid(0xFF4A5F84))
                .paint("button.selected.disabled", Paint.solid(0xFF2E333B))
                .textStyle("button.text", TextStyle.DEFAULT.withColor(0xFFF0F0F0))
                .textStyle("button.text.disabled", TextStyle.DEFAULT.withColor(0xFF808080))
                .textStyle("button.link.text", TextStyle.DEFAULT.withColor(0xFF6AA8FF))
                .textStyle("button.link.text.hovered", TextStyle.DEFAULT.withColor(0xFF9CC4FF).withUnderline(true))
                .textStyle("button.link.text.disabled", TextStyle.DEFAULT.withColor(0xFF808080))
                .textStyle("label.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))

                // Checkbox
                .paint("checkbox.normal", Paint.solid(0xFF1B1C1F))
                .paint("checkbox.hovered", Paint.solid(0xFF2E3136))
                .paint("checkbox.checked", Paint.solid(0xFF1B1C1F))
                .paint("checkbox.checked.hovered", Paint.solid(0xFF2E3136))
                .paint("checkbox.disabled", Paint.solid(0xFF2A2A2A))
                .paint("checkbox.checked.disabled", Paint.solid(0xFF2A2A2A))
                .paint("checkbox.mark", Paint.solid(0xFF6A9FFF))
                .paint("checkbox.mark.disabled", Paint.solid(0xFF505050))
                .paint("checkbox.focus", Paint.solid(0xFF6A9FFF))
                .textStyle("checkbox.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))
                .textStyle("checkbox.text.disabled", TextStyle.DEFAULT.withColor(0xFF707070))

                // Slider
                .paint("slider.track", Paint.solid(0xFF1B1C1F))
                .paint("slider.track.focused", Paint.solid(0xFF24262A))
                .paint("slider.track.disabled", Paint.solid(0xFF2A2A2A))
                .paint("slider.thumb", Paint.solid(0xFF5A5E66))
                .paint("slider.thumb.hovered", Paint.solid(0xFF6A9FFF))
                .paint("slider.thumb.disabled", Paint.solid(0xFF3A3A3A))
                .paint("slider.tick", Paint.solid(0xFF8A8F98))
                .paint("slider.tick.minor", Paint.solid(0xFF4E525A))
                .textStyle("slider.text", TextStyle.DEFAULT.withColor(0xFFF0F0F0).withShadow(true))
                .textStyle("slider.text.disabled", TextStyle.DEFAULT.withColor(0xFF707070))

                // Text input
                .paint("textbox.normal", Paint.solid(0xFF1B1C1F))
                .paint("textbox.focused", Paint.solid(0xFF24262A))
                .paint("textbox.disabled", Paint.solid(0xFF2A2A2A))
                .paint("textbox.selection", Paint.solid(0x806A9FFF))
                .paint("textbox.caret", Paint.solid(0xFFE0E0E0))
                .textStyle("textbox.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))
                .textStyle("textbox.text.disabled", TextStyle.DEFAULT.withColor(0xFF707070))
                .textStyle("textbox.placeholder", TextStyle.DEFAULT.withColor(0xFF7A7F87))
                .textStyle("textbox.text.readonly", TextStyle.DEFAULT.withColor(0xFFC5C5C5))

                // Scroll bars
                .paint("scroll.thumb", Paint.solid(0xFF5A5E66))
                .paint("scroll.thumb.hovered", Paint.solid(0xFF7A7F88))
                .paint("scroll.track", Paint.solid(0xFF1B1C1F))

                // List
                .paint("list.background", Paint.solid(0xFF18191C))
                .paint("list.row", Paint.solid(0xFF1F2024))
                .paint("list.row.hovered", Paint.solid(0xFF2E3136))
                .paint("list.row.selected", Paint.solid(0xFF3A4D6E))
                .paint("list.drop", Paint.solid(0xFF8FB4F0))
                .textStyle("list.placeholder", TextStyle.DEFAULT.withColor(0xFF808080))

                // Combo
                .paint("combobox.normal", Paint.solid(0xFF1B1C1F))
                .paint("combobox.hovered", Paint.solid(0xFF2E3136))
                .paint("combobox.disabled", Paint.solid(0xFF2A2A2A))
                .paint("combobox.popup", Paint.solid(0xFF16171A))
                .textStyle("combobox.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))
                .textStyle("combobox.text.disabled", TextStyle.DEFAULT.withColor(0xFF707070))

                // Window
                .paint("window.background", Paint.solid(0xF0141518))
                .paint("window.title", Paint.solid(0xFF2B2D31))
                .paint("window.title.inactive", Paint.solid(0xFF1F2023))
                .textStyle("window.title.text", TextStyle.DEFAULT.withColor(0xFFFFFFFF))
                .textStyle("window.close", TextStyle.DEFAULT.withColor(0xFFA0A0A0))
                .textStyle("window.close.hovered", TextStyle.DEFAULT.withColor(0xFFFFFFFF))
                .paint("window.grip", Paint.solid(0xFF5A5E66))
                .paint("window.grip.hovered", Paint.solid(0xFF6A9FFF))

                // Tab strip
                .paint("tab.normal", Paint.solid(0xFF24262A))
                .paint("tab.hovered", Paint.solid(0xFF3C3F44))
                .paint("tab.selected", Paint.solid(0xFF3A4D6E))
                .paint("tab.disabled", Paint.solid(0xFF1B1C1F))
                .paint("tab.selected.disabled", Paint.solid(0xFF2A3140))
                .textStyle("tab.text", TextStyle.DEFAULT.withColor(0xFFA0A0A0))
                .textStyle("tab.text.selected", TextStyle.DEFAULT.withColor(0xFFFFFFFF))
                .textStyle("tab.text.disabled", TextStyle.DEFAULT.withColor(0xFF606060))

                // Progress bar
                .paint("progress.track", Paint.solid(0xFF1B1C1F))
                .paint("progress.fill", Paint.solid(0xFF2E7D32))
                .textStyle("progress.text", TextStyle.DEFAULT.withColor(0xFFF0F0F0))

                // Separator
                .paint("separator", Paint.solid(0xFF3C3F44))

                // Radio button
                .paint("radio.normal", Paint.solid(0xFF1B1C1F))
                .paint("radio.hovered", Paint.solid(0xFF2E3136))
                .paint("radio.selected", Paint.solid(0xFF1B1C1F))
                .paint("radio.selected.hovered", Paint.solid(0xFF2E3136))
                .paint("radio.disabled", Paint.solid(0xFF2A2A2A))
                .paint("radio.selected.disabled", Paint.solid(0xFF2A2A2A))
                .paint("radio.mark", Paint.solid(0xFF6A9FFF))
                .paint("radio.mark.disabled", Paint.solid(0xFF505050))
                .paint("radio.focus", Paint.solid(0xFF6A9FFF))
                .textStyle("radio.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))
                .textStyle("radio.text.disabled", TextStyle.DEFAULT.withColor(0xFF707070))

                // Toggle switch
                .paint("toggle.track", Paint.solid(0xFF3C3F44))
                .paint("toggle.track.on", Paint.solid(0xFF3A4D6E))
                .paint("toggle.track.disabled", Paint.solid(0xFF2A2A2A))
                .paint("toggle.knob", Paint.solid(0xFF8A8F98))
                .paint("toggle.knob.hovered", Paint.solid(0xFFE0E0E0))
                .paint("toggle.knob.disabled", Paint.solid(0xFF505050))
                .paint("toggle.focus", Paint.solid(0xFF6A9FFF))
                .textStyle("toggle.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))
                .textStyle("toggle.text.disabled", TextStyle.DEFAULT.withColor(0xFF707070))

                // Table
                .paint("table.header", Paint.solid(0xFF2B2D31))
                .paint("table.header.hovered", Paint.solid(0xFF3C3F44))
                .textStyle("table.header.text", TextStyle.DEFAULT.withColor(0xFFC8C8C8))
                .paint("table.grid", Paint.solid(0xFF2E3136))

                // Tree
                .paint("tree.arrow", Paint.solid(0xFFA0A0A0))

                // Menu
                .paint("menu.background", Paint.solid(0xFF16171A))
                .paint("menu.item.hovered", Paint.solid(0xFF3A4D6E))
                .textStyle("menu.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))
                .textStyle("menu.text.disabled", TextStyle.DEFAULT.withColor(0xFF707070))
                .textStyle("menu.shortcut", TextStyle.DEFAULT.withColor(0xFF909090))
                .paint("menu.separator", Paint.solid(0xFF3C3F44))

                // Menu bar
                .paint("menubar.background", Paint.solid(0xFF24262A))
                .paint("menubar.item.hovered", Paint.solid(0xFF3C3F44))
                .textStyle("menubar.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))

                // Expander header
                .paint("expander.header", Paint.solid(0xFF24262A))
                .paint("expander.header.hovered", Paint.solid(0xFF2E3136))
                .textStyle("expander.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))
                .textStyle("expander.text.disabled", TextStyle.DEFAULT.withColor(0xFF707070))

                // Split divider
                .paint("split.divider", Paint.solid(0xFF2B2D31))
                .paint("split.divider.hovered", Paint.solid(0xFF6A9FFF))

                // Grid cells
                .paint("grid.cell", Paint.solid(0xFF1B1C1F))
                .paint("grid.cell.hovered", Paint.solid(0x40FFFFFF))
                .paint("grid.cell.selected", Paint.solid(0x606A9FFF))

                // Autocomplete suggestion popup
                .paint("textbox.suggestions", Paint.solid(0xFF16171A))
                .textStyle("textbox.suggestion.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))

                // Color picker
                .paint("colorpicker.frame", Paint.solid(0xFF3C3F44))
                .paint("colorpicker.marker", Paint.solid(0xFFFFFFFF))
                .paint("colorpicker.marker.outline", Paint.solid(0xFF000000))
                .paint("colorpicker.disabled", Paint.solid(0xA0141518))

                // Calendar
                .paint("calendar.day.selected", Paint.solid(0xFF3A4D6E))
                .textStyle("calendar.header.text", TextStyle.DEFAULT.withColor(0xFFF0F0F0))
                .textStyle("calendar.weekday.text", TextStyle.DEFAULT.withColor(0xFF909090))
                .textStyle("calendar.day.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))

                // Toast
                .paint("toast.background", Paint.solid(0xF02B2D31))
                .textStyle("toast.text", TextStyle.DEFAULT.withColor(0xFFF0F0F0))

                // Overlay backdrop
                .paint("overlay.backdrop", Paint.solid(0x60000000))

                // Tooltip
                .textStyle("tooltip.text", TextStyle.DEFAULT.withColor(0xFFF0F0F0))

                // Disabled and slim scroll bars
                .paint("scroll.thumb.disabled", Paint.solid(0xFF3A3A3A))
                .paint("scroll.slim.track", Paint.solid(0xFF2B2D31))
                .paint("scroll.slim.thumb", Paint.solid(0xFF8A8F98))
                .paint("scroll.slim.thumb.hovered", Paint.solid(0xFFE0E0E0))
                .paint("scroll.slim.thumb.disabled", Paint.solid(0xFF3A3A3A))

                // Progress segments and busy indicator
                .paint("progress.segment", Paint.solid(0xFF43A047))
                .paint("busy.dot", Paint.solid(0xFF5A5E66))
                .paint("busy.dot.active", Paint.solid(0xFFE0E0E0))
                .textStyle("busy.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))

                // Initials avatar
                .paint("avatar.background", Paint.solid(0xFF3C3F44))
                .textStyle("avatar.initials", TextStyle.DEFAULT.withColor(0xFFF0F0F0))

                // Inline notification bar, one accent per intent
                .paint("infobar.background", Paint.solid(0xFF24262A))
                .paint("infobar.accent.info", Paint.solid(0xFF4C86E0))
                .paint("infobar.accent.success", Paint.solid(0xFF43A047))
                .paint("infobar.accent.warning", Paint.solid(0xFFE8A33D))
                .paint("infobar.accent.error", Paint.solid(0xFFE05050))

                // Navigation pane
                .paint("nav.pane", Paint.solid(0xFF1F2024))
                .paint("nav.item.selected", Paint.solid(0xFF3A4D6E))
                .paint("nav.indicator", Paint.solid(0xFF6A9FFF))
                .textStyle("nav.item.text", TextStyle.DEFAULT.withColor(0xFFE0E0E0))
                .build();
    }
}
