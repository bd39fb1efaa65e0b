/*
 * Reaches the contact screen the way a user does: it taps the home list row whose title equals the
 * contact screen's title and builds Contact23268 from the intent that the tap started. The tests
 * check that rows with filled string resources are visible and the empty phone 3 row is hidden.
 * They also check that tapping the phone, email, website and address rows launches dial, mailto,
 * http and geo intents. Finally, the add-contact menu item must fill a ContactsContract insert
 * intent with the name, phones and their types or labels, the email and the postal address.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /** Taps "Contact us" on the home screen and starts the screen it asks for. */
    private static Contact23268 openFromHome() {
        // setupActivity runs create, start and resume, so the sections list already has its
        // adapter when it is clicked.
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView list = home.findViewById(R.id.sections);
        // The row is found by title instead of a fixed position, so the home list can be
        // reordered; a title that is absent gives -1, which clicks no valid row.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_titles))
                .indexOf(home.getString(R.string.Contact23268_activity_title));
        // No row view is passed; position and id are both the index, and those are the values the
        // home list's click listener receives.
        list.performItemClick(null, position, position);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        // Building from the started intent keeps any extras or component data that home put on it.
        return Robolectric.buildActivity(Contact23268.class, started).setup().get();
    }

    /**
     * Only VISIBLE counts as shown, so both INVISIBLE and GONE are treated as hidden.
     */
    private static boolean shown(Contact23268 contact, int id) {
        return contact.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void filledFieldsAreShownAndEmptyOnesHidden() {
        Contact23268 contact = openFromHome();
        assertEquals(contact.getString(R.string.Contact23268_activity_title), contact.getTitle().toString());
        // The resource entry name becomes the failure message, naming the row that was
        // unexpectedly hidden.
        for (int id : new int[] { R.id.title, R.id.phone1Layout, R.id.phone2Layout, R.id.phone4Layout,
                R.id.phoneSeparator, R.id.emailLayout, R.id.websiteLayout, R.id.addressLayout, R.id.description }) {
            assertTrue(contact.getResources().getResourceEntryName(id), shown(contact, id));
        }
        // Phone 3 is the one empty phone field, as the add-contact test also relies on.
        assertFalse(shown(contact, R.id.phone3Layout));
        // Only the first phone row carries the phone icon.
        assertTrue(shown(contact, R.id.phone1Icon));
        assertFalse(shown(contact, R.id.phone2Icon));
        assertEquals(contact.getString(R.string.Contact23268_phone2),
                ((TextView) contact.findViewById(R.id.phone2)).getText().toString());
        // HTML in the address and description is rendered, not shown as markup.
        assertFalse(((TextView) contact.findViewById(R.id.addressText)).getText().toString().contains("<"));
        assertFalse(((TextView) contact.findViewById(R.id.description)).getText().toString().contains("<"));
    }

    @Test
    public void rowsOpenDialerMailBrowserAndMap() {
        Contact23268 contact = openFromHome();
        ShadowActivity shadow = Shadows.shadowOf(contact);

        contact.findViewById(R.id.phone4Layout).performClick();
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // For a tel URI the scheme-specific part is the phone string exactly as it appears in the
        // resource.
        assertEquals(contact.getString(R.string.Contact23268_phone4), dial.getData().getSchemeSpecificPart());
        assertEquals("tel", dial.getData().getScheme());

        contact.findViewById(R.id.emailLayout).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + contact.getString(R.string.Contact23268_email), mail.getDataString());

        contact.findViewById(R.id.websiteLayout).performClick();
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://" + contact.getString(R.string.Contact23268_website_url), web.getDataString());

        contact.findViewById(R.id.addressLayout).performClick();
        Intent map = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        // No coordinates are set, so the pin goes by the address, labelled with the title.
        assertEquals("0,0?q=12 Main Street\nSpringfield (" + contact.getString(R.string.Contact23268_title) + ")",
                map.getData().getSchemeSpecificPart());
    }

    @Test
    public void addContactSendsNamePhonesAndEmailToContacts() {
        Contact23268 contact = openFromHome();
        ShadowActivity shadow = Shadows.shadowOf(contact);
        // clickMenuItem returns true only when the item exists in the options menu and the click
        // was handled.
        assertTrue(shadow.clickMenuItem(R.id.add_contact));
        Intent insert = shadow.getNextStartedActivity();
        assertEquals(Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals(contact.getString(R.string.Contact23268_activity_title), insert.getStringExtra(Insert.NAME));
        assertEquals(contact.getString(R.string.Contact23268_phone1), insert.getStringExtra(Insert.PHONE));
        // The default of -1 lets a missing type extra fail the assertion instead of matching by
        // accident.
        assertEquals(Phone.TYPE_WORK, insert.getIntExtra(Insert.PHONE_TYPE, -1));
        assertEquals(contact.getString(R.string.Contact23268_phone2), insert.getStringExtra(Insert.SECONDARY_PHONE));
        assertEquals(Phone.TYPE_MOBILE, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, -1));
        // Phone 3 is empty, so phone 4 takes the third slot under its own (custom) label.
        assertEquals(contact.getString(R.string.Contact23268_phone4), insert.getStringExtra(Insert.TERTIARY_PHONE));
        // A custom label goes into the type extra as a string rather than as one of the Phone type
        // integers.
        assertEquals(contact.getString(R.string.Contact23268_phone4_label), insert.getStringExtra(Insert.TERTIARY_PHONE_TYPE));
        assertEquals(contact.getString(R.string.Contact23268_email), insert.getStringExtra(Insert.EMAIL));
        // This is the same two-line address used in the geo query.
        assertEquals("12 Main Street\nSpringfield", insert.getStringExtra(Insert.POSTAL));
    }
}
