/*
 * Declares the contract for a message box: a title, message text, an ordered list of result
 * buttons with one result used on dismissal, an optional severity and optional extra content,
 * shown inside a window. The Buttons presets supply ready-made result lists, which the default
 * setButtons expands into the two-argument form. Result identifies each button by its id alone.
 * The ANSWER and ANSWERED event types carry a Result as their value, one as a request and one as a
 * report.
 */
package org.renvebex.strata.api.control.window;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.text.HasText;
import org.renvebex.strata.api.control.attribute.text.Titled;
import org.renvebex.strata.api.control.display.InfoBar;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.text.Text;

/**
 * The frame of a message box, containing the message text, its result buttons, and optional
 * content.
 */
public interface MessageBox
        extends Component<MessageBox>,
        HasCursor<MessageBox>,
        HasTooltip<MessageBox>,
        HasContextMenu<MessageBox>,
        Titled<MessageBox>,
        HasText<MessageBox> {

    /**
     * A predefined set of buttons that may be displayed in a message box.
     */
    enum Buttons {
        /**
         * Each preset pairs its results, in button order, with the result reported on dismissal.
         * For OK_CANCEL, YES_NO and YES_NO_CANCEL that is the negative choice; for OK and CLOSE it
         * is the single result.
         */
        OK(List.of(Result.OK), Result.OK),
        OK_CANCEL(List.of(Result.OK, Result.CANCEL), Result.CANCEL),
        YES_NO(List.of(Result.YES, Result.NO), Result.NO),
        YES_NO_CANCEL(List.of(Result.YES, Result.NO, Result.CANCEL), Result.CANCEL),
        CLOSE(List.of(Result.CLOSE), Result.CLOSE);

        /**
         * The list comes from List.of, so it is unmodifiable and results() can return it directly.
         */
        private final List<Result> results;
        private final Result dismissResult;

        Buttons(final List<Result> results, final Result dismissResult) {
            this.results = results;
            this.dismissResult = dismissResult;
        }

        public List<Result> results() {
            return this.results;
        }

        /**
         * The result produced when this button set is dismissed without the user choosing a specific
         * {@link Result}.
         */
        public Result dismissResult() {
            return this.dismissResult;
        }
    }

    float MESSAGE_WIDTH = 280.0f;
    float ICON_SIZE = 24.0f;

    /**
     * Style keys are plain string names, so renaming one changes which style entry is looked up.
     */
    String STYLE_ICON_INFO = "messagebox.icon.info";
    String STYLE_ICON_SUCCESS = "messagebox.icon.success";
    String STYLE_ICON_WARNING = "messagebox.icon.warning";
    String STYLE_ICON_ERROR = "messagebox.icon.error";
    String STYLE_PADDING = "messagebox.padding";
    String STYLE_SPACING = "messagebox.spacing";
    String STYLE_MESSAGE_WIDTH = "messagebox.message.width";
    String STYLE_MESSAGE_CENTER = "messagebox.message.center";
    String STYLE_BUTTON_WIDTH = "messagebox.button.width";
    String STYLE_BUTTON_WIDTH_MAXIMUM = "messagebox.button.width.maximum";
    String STYLE_BUTTON_GAP = "messagebox.button.gap";
    String STYLE_CLOSE = "messagebox.close";

    /**
     * valueRequest and valueReport both create bubbling types. EventType compares by identity, so
     * handlers must register against these constants and not against new types with the same name.
     */
    EventType<ValueRequestEvent<MessageBox, Result>> ANSWER = EventType.valueRequest("message_box.answer");
    EventType<ValueEvent<MessageBox, Result>> ANSWERED = EventType.valueReport("message_box.answered");

    /**
     * The window that displays this message box.
     */
    Window window();

    @Override
    Text title();

    @Override
    MessageBox setTitle(Text title);

    @Override
    Text text();

    @Override
    MessageBox setText(Text text);

    List<Result> results();

    Result dismissResult();

    /**
     * Delegates to the two-argument overload. For example, YES_NO passes [YES, NO] with NO as the
     * dismissal result. A null preset throws NullPointerException at buttons.results().
     */
    default MessageBox setButtons(final Buttons buttons) {
        return this.setButtons(buttons.results(), buttons.dismissResult());
    }

    MessageBox setButtons(List<Result> results, Result dismissResult);

    Optional<InfoBar.Severity> severity();

    MessageBox setSeverity(InfoBar.Severity severity);

    Optional<Component<?>> content();

    MessageBox setContent(Component<?> content);

    Result defaultResult();

    MessageBox setDefaultResult(Result result);

    /**
     * Sets the caption shown on the button for the given {@link Result}.
     */
    MessageBox setButtonText(Result result, Text caption);

    /**
     * Wraps the string with Text.of and delegates to the Text overload.
     */
    default MessageBox setButtonText(final Result result, final String caption) {
        return this.setButtonText(result, Text.of(caption));
    }

    /**
     * A button result paired with the caption shown on its button. Results are equal when their ids
     * are equal.
     */
    record Result(String id, Text caption) {

        /**
         * The built-in results use translatable captions, so their labels come from translation
         * keys rather than fixed strings.
         */
        public static final Result OK = new Result("ok", Text.translatable("strata.button.ok"));
        public static final Result CANCEL = new Result("cancel", Text.translatable("strata.button.cancel"));
        public static final Result YES = new Result("yes", Text.translatable("strata.button.yes"));
        public static final Result NO = new Result("no", Text.translatable("strata.button.no"));
        public static final Result CLOSE = new Result("close", Text.translatable("strata.button.close"));

        /**
         * Compact constructor that rejects a null id or caption with a NullPointerException naming
         * the field, and an empty id with an IllegalArgumentException. An id of spaces passes,
         * since only isEmpty is checked.
         */
        public Result {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(caption, "caption");
            if (id.isEmpty()) {
                throw new IllegalArgumentException("A result's id must not be empty");
            }
        }

        public static Result of(final String id, final Text caption) {
            return new Result(id, caption);
        }

        /**
         * Same as the Text overload, with the caption wrapped through Text.of.
         */
        public static Result of(final String id, final String caption) {
            return new Result(id, Text.of(caption));
        }

        /**
         * Only the id is compared, so Result.of("ok", "Okay") equals Result.OK even though the
         * captions differ. hashCode hashes the same id to stay consistent with equals.
         */
        @Override
        public boolean equals(final Object other) {
            return other instanceof Result result && result.id.equals(this.id);
        }

        @Override
        public int hashCode() {
            return this.id.hashCode();
        }
    }

}
