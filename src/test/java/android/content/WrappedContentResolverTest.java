/*
 * Wraps a minimal ContentProvider with ContentResolver.wrap. The first test checks that calls on
 * the resolver reach the provider, and the second that the provider hooks throw, because a wrapped
 * resolver serves only its one provider.
 */
package android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static testing.Ours.assertOurs;

import android.database.Cursor;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WrappedContentResolverTest {

    /**
     * Only canonicalize does anything; the other methods return null or 0, because the tests never
     * call them.
     */
    static class Names extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri canonicalize(Uri uri) {
            return uri.buildUpon().appendQueryParameter("canonical", "1").build();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void wrappedResolverReachesTheProvider() {
        ContentResolver resolver = ContentResolver.wrap(new Names());
        assertOurs(resolver.getClass());
        // The query parameter can only come from Names.canonicalize, which shows the call went
        // through to the provider.
        assertEquals(Uri.parse("content://names/ada?canonical=1"), resolver.canonicalize(Uri.parse("content://names/ada")));
    }

    /** Robolectric's ContentResolver shadow takes over acquireContentProviderClient, so the hooks are called as it would call them. */
    @Test
    public void wrappedResolverCannotAcquireProviders() {
        ContentResolver resolver = ContentResolver.wrap(new Names());
        Context context = RuntimeEnvironment.getApplication();
        // Each of these provider hooks must throw UnsupportedOperationException, both for
        // acquiring and for releasing, so no other provider can be reached through this resolver.
        assertThrows(UnsupportedOperationException.class, () -> resolver.acquireProvider(context, "names"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.acquireUnstableProvider(context, "names"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.releaseProvider(null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.releaseUnstableProvider(null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.unstableProviderDied(null));
    }
}
