/*
 * Exercises the listeners inside DatePicker's spinner delegate and calendar view, and inside
 * TimePicker's clock delegate and text-input view, reaching them by reflection on the private
 * delegate and view fields. The date tests record each date-changed callback in dates as
 * year-month-day with the month made one-based, so the list shows the sequence of dates the picker
 * reported. Spinner steps are passed to the listener that Robolectric's NumberPicker shadow keeps.
 * The time tests assert on TimePicker's hour and minute after typing or choosing.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Callbacks in call order; for example 2026-2-1 is year 2026, month 1 and day 1 as passed to
     * the listener.
     */
    private final List<String> dates = new ArrayList<>();

    /**
     * Runs all due main-looper work without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DatePickerSpinnerDelegate spinnerPicker(int year, int month, int day) {
        DatePicker picker = new DatePicker(activity, null, 0, android.R.style.Widget_DatePicker);
        activity.setContentView(picker);
        // Months are zero-based in init and in the listener, so m + 1 turns January (0) into 1.
        picker.init(year, month, day, (view, y, m, d) -> dates.add(y + "-" + (m + 1) + "-" + d));
        return getField(picker, "mDelegate");
    }

    /**
     * A user step on a spinner: Robolectric's NumberPicker shadow keeps the listener, so the step is
     * reported to it as the picker reports one.
     */
    private static void step(NumberPicker spinner, int from, int to) {
        // The value is set before the listener runs, matching the state after a real step.
        spinner.setValue(to);
        shadowOf(spinner).getOnValueChangeListener().onValueChange(spinner, from, to);
    }

    @Test
    public void daySpinnerPastMonthEndRollsTheMonth() {
        assertOurs("android.widget.DatePickerSpinnerDelegate$1");
        // January 31, 2026, where 31 is the month's last day.
        DatePickerSpinnerDelegate delegate = spinnerPicker(2026, 0, 31);
        // Stepping from the last day to 1 wraps forward, so the date becomes February 1 rather
        // than January 1.
        step(getField(delegate, "mDaySpinner"), 31, 1);
        assertEquals(List.of("2026-2-1"), dates);
        // Now in February 2026, whose last day is 28: stepping from 1 to that last day wraps back
        // one day, to January 31.
        step(getField(delegate, "mDaySpinner"), 1, 28);
        assertEquals(List.of("2026-2-1", "2026-1-31"), dates);
        // An ordinary step from 31 to 30 moves one day back, to January 30.
        step(getField(delegate, "mDaySpinner"), 31, 30);
        assertEquals(List.of("2026-2-1", "2026-1-31", "2026-1-30"), dates);
    }

    @Test
    public void monthSpinnerPastDecemberRollsTheYear() {
        DatePickerSpinnerDelegate delegate = spinnerPicker(2026, 11, 15);
        // December to January wraps into 2027, the step back from January to December returns to
        // 2026, and the year step to 2030 keeps December 15.
        step(getField(delegate, "mMonthSpinner"), 11, 0);
        step(getField(delegate, "mMonthSpinner"), 0, 11);
        step(getField(delegate, "mYearSpinner"), 2026, 2030);
        assertEquals(List.of("2027-1-15", "2026-12-15", "2030-12-15"), dates);
    }

    @Test
    public void anotherPickerIsRefused() {
        DatePickerSpinnerDelegate delegate = spinnerPicker(2026, 5, 1);
        // Takes the listener from the day spinner, then hands it a NumberPicker the delegate does
        // not own.
        NumberPicker.OnValueChangeListener listener = shadowOf((NumberPicker) getField(delegate, "mDaySpinner")).getOnValueChangeListener();
        assertThrows(IllegalArgumentException.class, () -> listener.onValueChange(new NumberPicker(activity), 1, 2));
    }

    @Test
    public void calendarPickSetsTheDate() {
        assertOurs("android.widget.DatePickerSpinnerDelegate$2");
        DatePickerSpinnerDelegate delegate = spinnerPicker(2026, 5, 1);
        // The calendar view is shown first; its listener is then read from the calendar's own
        // delegate.
        delegate.setCalendarViewShown(true);
        CalendarView calendar = delegate.getCalendarView();
        CalendarView.OnDateChangeListener listener = getField(
                getField(calendar, "mDelegate"), "mOnDateChangeListener");

        // Zero-based month 8 is September, reported as 2026-9-9; the month spinner must follow to
        // value 8.
        listener.onSelectedDayChange(calendar, 2026, 8, 9);

        assertEquals(List.of("2026-9-9"), dates);
        assertEquals(8, ((NumberPicker) getField(delegate, "mMonthSpinner")).getValue());
    }

    private TimePicker clockPicker(boolean is24Hour) {
        TimePicker picker = new TimePicker(activity);
        picker.setIs24HourView(is24Hour);
        // Starts at 1:00, so in 12-hour mode the hour is 1 AM and switching to PM gives 13.
        picker.setHour(1);
        picker.setMinute(0);
        activity.setContentView(picker);
        // Idles so the picker finishes layout before tests read its child views.
        idle();
        return picker;
    }

    private static TimePickerClockDelegate clock(TimePicker picker) {
        return getField(picker, "mDelegate");
    }

    @Test
    public void typedHourAndMinuteSetTheTime() {
        assertOurs("android.widget.TextInputTimePickerView$1");
        assertOurs("android.widget.TextInputTimePickerView$2");
        TimePicker picker = clockPicker(true);
        TimePickerClockDelegate delegate = clock(picker);
        ImageButton toggle = getField(delegate, "mRadialTimePickerModeButton");
        // Switches the delegate from the clock face to the text-input fields.
        toggle.performClick();
        TextInputTimePickerView input = getField(delegate, "mTextInputPickerView");
        EditText hour = getField(input, "mHourEditText");
        EditText minute = getField(input, "mMinuteEditText");

        hour.requestFocus();
        // Setting 17 must update the picker's hour at once and move focus to the minute field.
        hour.setText("17");
        assertEquals(17, picker.getHour());
        assertTrue(minute.hasFocus());
        minute.setText("45");
        assertEquals(45, picker.getMinute());
    }

    @Test
    public void amPmChoiceMovesTheHour() {
        assertOurs("android.widget.TextInputTimePickerView$3");
        TimePicker picker = clockPicker(false);
        TimePickerClockDelegate delegate = clock(picker);
        ImageButton toggle = getField(delegate, "mRadialTimePickerModeButton");
        toggle.performClick();
        TextInputTimePickerView input = getField(delegate, "mTextInputPickerView");
        Spinner amPm = getField(input, "mAmPmSpinner");
        AdapterView.OnItemSelectedListener listener = amPm.getOnItemSelectedListener();

        // Position 1 is PM and moves hour 1 to 13; position 0 brings it back to 1.
        listener.onItemSelected(amPm, null, 1, 1);
        assertEquals(13, picker.getHour());
        listener.onItemSelected(amPm, null, 0, 0);
        assertEquals(1, picker.getHour());
    }

    private static void type(View view, int keyCode) {
        // A key down followed by a key up, making one key press.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void digitsTypedOnTheHeaderCommitHourAndMinute() {
        assertOurs("android.widget.TimePickerClockDelegate$5");
        assertOurs("android.widget.TimePickerClockDelegate$6");
        TimePicker picker = clockPicker(true);
        TimePickerClockDelegate delegate = clock(picker);

        View hour = getField(delegate, "mHourView");
        View minute = getField(delegate, "mMinuteView");
        hour.requestFocus();
        // Two digit keys on the focused hour view; after idling, the hour reads 19.
        type(hour, KeyEvent.KEYCODE_1);
        type(hour, KeyEvent.KEYCODE_9);
        // The assertion comes after idle so any main-looper work the key handling started has run.
        idle();
        assertEquals(19, picker.getHour());

        minute.requestFocus();
        // Same for minutes: 3 then 5 gives 35.
        type(minute, KeyEvent.KEYCODE_3);
        type(minute, KeyEvent.KEYCODE_5);
        idle();
        assertEquals(35, picker.getMinute());
    }
}
