/*
 * Drives the click handlers Editor builds for its context menu, suggestion items, floating toolbar
 * and suggestions popup, on an EditText inside a Robolectric activity. Private parts of Editor are
 * reached through ReflectionHelpers. editor() reads mEditor; contextMenu() sets the context-menu
 * anchor before asking the view to fill a ContextMenuBuilder; openSuggestions() calls replace and
 * fetches the popup it opened. Each suggestion test first calls misspell so that the word helo at
 * [0, 4) carries a SuggestionSpan offering hello and help. It then clicks a handler and checks the
 * text, spans, selection or started intent.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.SuggestionSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditorMenusTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final EditText text = new EditText(activity);

    private Editor editor() {
        return ReflectionHelpers.getField(text, "mEditor");
    }

    private void misspell(String content, int start, int end, int flags) {
        // The span is added after setText and layout, so it lands on the Editable the view shows
        // rather than on the string passed in.
        text.setText(content);
        activity.setContentView(text);
        shadowOf(Looper.getMainLooper()).idle();
        // Exclusive-exclusive keeps the span from growing when text is inserted at either of its
        // ends.
        text.getText().setSpan(new SuggestionSpan(activity, new String[] {"hello", "help"}, flags), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    private static MenuItem item(Menu menu, CharSequence title) {
        // Linear scan by exact title: the first match wins, and a missing title fails the test
        // with that title in the message.
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        throw new AssertionError("no item " + title);
    }

    /** The context menu that showContextMenu(x, y) would pop up over the word, built as the window builds it. */
    private ContextMenuBuilder contextMenu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Left padding plus the horizontal position of offset 2 puts the anchor inside helo.
        float x = text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(2);
        // One pixel above the first line's baseline, still inside that line.
        float y = text.getTotalPaddingTop() + text.getLayout().getLineBaseline(0) - 1;
        ReflectionHelpers.callInstanceMethod(editor(), "setContextMenuAnchor",
                ReflectionHelpers.ClassParameter.from(float.class, x), ReflectionHelpers.ClassParameter.from(float.class, y));
        // Fills the menu from the anchor set just above.
        text.createContextMenu(menu);

        return menu;
    }

    @Test
    public void contextMenuItemActsOnTheText() {
        assertOurs("android.widget.Editor$5");
        text.setText("helo world");
        activity.setContentView(text);
        shadowOf(Looper.getMainLooper()).idle();

        ((MenuItemImpl) item(contextMenu(), activity.getString(android.R.string.selectAll))).invoke();

        // Select all covers the whole 10-character text, offsets 0 to 10.
        assertEquals(0, text.getSelectionStart());
        assertEquals(10, text.getSelectionEnd());
    }

    /**
     * Robolectric lays text out without glyph widths, so a context menu cannot be anchored inside the
     * word: the suggestion item's listener is built as the context menu builds it, for the suggestion
     * the editor finds at the cursor, and clicked.
     */
    @Test
    public void suggestionItemReplacesTheWord() {
        misspell("helo world", 0, 4, SuggestionSpan.FLAG_EASY_CORRECT);
        text.setSelection(2);
        // The array is sized to the span's maximum number of suggestions, and each slot gets a
        // fresh SuggestionInfo before the helper is asked for the suggestions at the cursor.
        Editor.SuggestionInfo[] infos = new Editor.SuggestionInfo[SuggestionSpan.SUGGESTIONS_MAX_SIZE];
        for (int i = 0; i < infos.length; i++) infos[i] = ReflectionHelpers.callConstructor(Editor.SuggestionInfo.class);
        Editor.SuggestionHelper helper = ReflectionHelpers.getField(editor(), "mSuggestionHelper");
        // The number of slots filled: 2, one per suggestion in the span.
        int found = helper.getSuggestionInfo(infos, null);
        // Slot 0 holds the first suggestion, hello, so clicking its listener replaces helo with
        // it.
        MenuItem.OnMenuItemClickListener hello = new Editor$4(editor(), infos[0]);
        assertOurs(hello.getClass());
        assertEquals(2, found);

        // Clicking swaps the spanned range [0, 4) for hello and leaves the rest of the text alone.
        hello.onMenuItemClick(null);

        assertEquals("hello world", text.getText().toString());
    }

    /** Editor makes this runnable to bring back the floating toolbar; its action mode stands in for the floating one. */
    @Test
    public void hiddenToolbarComesBack() {
        // Taken from the private field and run directly on the test thread.
        Runnable showToolbar = ReflectionHelpers.getField(editor(), "mShowFloatingToolbar");
        assertOurs(showToolbar.getClass());
        List<Long> hidden = new ArrayList<>();
        // Stub action mode whose only recorded call is hide; every other method does nothing or
        // returns null.
        ReflectionHelpers.setField(editor(), "mTextActionMode", new ActionMode() {
            @Override public void hide(long duration) { hidden.add(duration); }
            @Override public void setTitle(CharSequence title) { }
            @Override public void setTitle(int resId) { }
            @Override public void setSubtitle(CharSequence subtitle) { }
            @Override public void setSubtitle(int resId) { }
            @Override public void setCustomView(View view) { }
            @Override public void invalidate() { }
            @Override public void finish() { }
            @Override public Menu getMenu() { return null; }
            @Override public CharSequence getTitle() { return null; }
            @Override public CharSequence getSubtitle() { return null; }
            @Override public View getCustomView() { return null; }
            @Override public MenuInflater getMenuInflater() { return null; }
        });

        showToolbar.run();

        // Running the runnable must call hide exactly once, with duration 0.
        assertEquals(List.of(0L), hidden);
    }

    private Editor.SuggestionsPopupWindow openSuggestions() {
        // Cursor at offset 2, inside the spanned word, so replace finds the suggestion there.
        text.setSelection(2);

        ReflectionHelpers.callInstanceMethod(editor(), "replace");
        // Idles before the read so main-looper work started by replace has run.
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(editor(), "mSuggestionsPopupWindow");
    }

    @Test
    public void addToDictionaryStartsTheDictionaryAndDropsTheMark() {
        // The span is also marked misspelled here, unlike in the delete test.
        misspell("helo world", 0, 4, SuggestionSpan.FLAG_MISSPELLED | SuggestionSpan.FLAG_EASY_CORRECT);
        Editor.SuggestionsPopupWindow popup = openSuggestions();
        TextView add = ReflectionHelpers.getField(popup, "mAddToDictionaryButton");
        assertOurs("android.widget.Editor$SuggestionsPopupWindow$1");

        add.performClick();

        // The dictionary insert is expected as an activity start on the application, carrying the
        // word under the span.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.android.settings.USER_DICTIONARY_INSERT", started.getAction());
        assertEquals("helo", started.getStringExtra("word"));
        Editable content = text.getText();
        // Adding the word removes its suggestion span, and the cursor ends at the word's end,
        // offset 4.
        assertEquals(0, content.getSpans(0, content.length(), SuggestionSpan.class).length);
        assertEquals(4, text.getSelectionStart());
    }

    @Test
    public void deleteRemovesTheWordAndItsSpace() {
        misspell("helo world", 0, 4, SuggestionSpan.FLAG_EASY_CORRECT);
        Editor.SuggestionsPopupWindow popup = openSuggestions();
        TextView delete = ReflectionHelpers.getField(popup, "mDeleteButton");
        assertOurs("android.widget.Editor$SuggestionsPopupWindow$2");

        delete.performClick();

        // The word and the space after it are removed, leaving world, and the popup is dismissed.
        assertEquals("world", text.getText().toString());
        assertFalse(popup.isShowing());
    }
}
