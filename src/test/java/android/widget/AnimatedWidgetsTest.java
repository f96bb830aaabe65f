/*
 * Runs the end-of-animation paths of SlidingDrawer and SmartSelectSprite inside a Robolectric
 * activity, advancing the paused main looper with runFrames until the animations have run out. The
 * drawer reads its handle and content ids from XML attributes. drawerXml therefore assembles a
 * binary XML document by hand, wraps it in an XmlBlock and returns a parser sitting on the start
 * tag. The drawer test then adds children with those ids before onFinishInflate looks them up.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Ours.assertOurs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.view.View;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.xmlpull.v1.XmlPullParser;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatedWidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void runFrames() {
        // Moves the main looper's clock forward two seconds and runs everything due; the tests
        // rely on that span to cover the whole animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * A SlidingDrawer takes its handle and content ids only from XML attributes: this is the
     * compiled (binary) XML of {@code <SlidingDrawer android:handle="@android:id/button1"
     * android:content="@android:id/button2"/>}, as the layout inflater would read it.
     */
    private static XmlResourceParser drawerXml() throws Exception {
        // Indexes into this array are the string references written below: 0 and 1 are the
        // attribute names, 2 and 3 the namespace prefix and URI, and 4 the tag.
        String[] strings = {"handle", "content", "android", "http://schemas.android.com/apk/res/android", "SlidingDrawer"};
        ByteBuffer pool = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // The pool header is 28 bytes (two shorts and six ints), followed by one 4-byte offset per
        // string, so string data begins at 28 + 4 × 5 = 48.
        int stringsStart = 28 + 4 * strings.length;
        ByteBuffer data = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            // Offsets are relative to the start of string data, not to the start of the pool.
            offsets[i] = data.position();
            // Each string is a 2-byte length, its UTF-16 chars and a 2-byte zero: handle takes 2 +
            // 12 + 2 = 16 bytes.
            data.putShort((short) strings[i].length());
            for (char c : strings[i].toCharArray()) data.putChar(c);
            data.putShort((short) 0);
        }
        while (data.position() % 4 != 0) data.put((byte) 0);
        // The pool's total size is the 48-byte start of data plus the padded data length.
        pool.putShort((short) 0x0001).putShort((short) 28).putInt(stringsStart + data.position())
                .putInt(strings.length).putInt(0).putInt(0).putInt(stringsStart).putInt(0);
        for (int offset : offsets) pool.putInt(offset);
        pool.put(data.array(), 0, data.position());

        ByteBuffer xml = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        // The document's total size is left as 0 here and filled in once everything is written.
        xml.putShort((short) 0x0003).putShort((short) 8).putInt(0);
        xml.put(pool.array(), 0, pool.position());
        // Lists attribute resource ids in string-index order, so strings 0 and 1 are read as
        // android:handle and android:content.
        xml.putShort((short) 0x0180).putShort((short) 8).putInt(16).putInt(android.R.attr.handle).putInt(android.R.attr.content);
        xml.putShort((short) 0x0100).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(2).putInt(3);
        // Chunk size is the 36-byte fixed part written here plus the two 20-byte attribute records
        // from the loop below, 76 bytes in all.
        xml.putShort((short) 0x0102).putShort((short) 16).putInt(36 + 2 * 20).putInt(1).putInt(-1)
                .putInt(-1).putInt(4).putShort((short) 20).putShort((short) 20).putShort((short) 2)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        int[][] attributes = {{0, android.R.id.button1}, {1, android.R.id.button2}};
        for (int[] attribute : attributes) {
            // Each attribute record is 12 + 8 = 20 bytes and ends with the android id the drawer
            // will look for.
            xml.putInt(3).putInt(attribute[0]).putInt(-1).putShort((short) 8).put((byte) 0).put((byte) 0x01).putInt(attribute[1]);
        }
        xml.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(4);
        xml.putShort((short) 0x0101).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(2).putInt(3);
        // Writes the total document size into the placeholder at byte 4.
        xml.putInt(4, xml.position());
        // Only the written bytes are passed on, so the size in the header matches the array
        // length.
        XmlResourceParser parser = new XmlBlock(Arrays.copyOf(xml.array(), xml.position())).newParser();
        // Skips the document-start and namespace events to reach the SlidingDrawer start tag,
        // where the constructor reads its attributes.
        while (parser.next() != XmlPullParser.START_TAG) { }
        return parser;
    }

    @Test
    public void drawerAnimatesOpenAndClosed() throws Exception {
        assertOurs("android.widget.SlidingDrawer$1");
        // The parser supplies the handle and content ids the drawer will look up.
        SlidingDrawer drawer = new SlidingDrawer(activity, drawerXml());
        View handle = new Button(activity);
        handle.setId(android.R.id.button1);
        View content = new FrameLayout(activity);
        content.setId(android.R.id.button2);
        // The children carry the ids named in the XML; onFinishInflate is called directly because
        // no inflater adds these children.
        drawer.addView(handle);
        drawer.addView(content);
        drawer.onFinishInflate();
        activity.setContentView(drawer);
        // Lets the first layout pass run so the drawer has a size before animating.
        shadowOf(Looper.getMainLooper()).idle();

        drawer.animateOpen();
        runFrames();
        assertTrue(drawer.isOpened());

        drawer.animateClose();
        runFrames();
        assertFalse(drawer.isOpened());
    }

    /** Built directly: only the selection helper of a smart-selecting TextView makes the sprite. */
    @Test
    public void smartSelectAnimationEndRunsTheCallbacks() {
        assertOurs("android.widget.SmartSelectSprite$1");
        List<String> seen = new ArrayList<>();
        // The third argument is the invalidation callback, recorded as invalidate on each call.
        SmartSelectSprite sprite = new SmartSelectSprite(activity, Color.BLUE, () -> seen.add("invalidate"));

        // A single 40 by 10 rectangle with the start point (5, 5) inside it; the end callback
        // records end.
        sprite.startAnimation(new PointF(5, 5), List.of(new SmartSelectSprite.RectangleWithTextSelectionLayout(
                new RectF(0, 0, 40, 10), 0)), () -> seen.add("end"));
        runFrames();

        assertTrue(seen.toString(), seen.contains("end"));
        // End must be the last event and an invalidation the one before it, so the sprite redraws
        // once more before reporting the end.
        assertEquals("end", seen.get(seen.size() - 1));
        assertEquals("invalidate", seen.get(seen.size() - 2));
    }
}
