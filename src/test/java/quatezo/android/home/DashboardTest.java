/*
 * Runs the tablet main activity on a desk phone sized screen and checks the personal dashboard,
 * which is the child dashboard with an empty ARG_NAME. setUp reads the local speed dial and
 * dashboard tables, shows HomeDesktop in the details pane and finds that grid among its child
 * fragments. The helpers drive the grid as a user would: they tap tiles, add a speed dial through
 * the add tile's choice and form, and build touch events for a drag. After each change the tables
 * are read again, because the assertions look at Data's lists rather than at the grid.
 */
package quatezo.android.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Favorite;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.BehindLicence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static quatezo.android.settings.BehindLicence.idle;
import static quatezo.android.settings.BehindLicence.tap;

/** The desk phone's dashboards: add speed dials, drag one to another place, call from its tile; kept in the local tables.
 *  A favourite has one tile on the personal dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp") // a desk phone's screen
public class DashboardTest {
    private MainTabletActivity activity;
    private DynamicGridView grid;
    private HomeDesktop home;

    @Before
    public void setUp() {
        BehindLicence.setUp();
        // what the app reads at its start
        Data.readSpeeddialList();
        Data.readDashboardList();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabletActivity.class)
                .putExtra("parent", "Login").putExtra("action", "default");
        activity = Robolectric.buildActivity(MainTabletActivity.class, intent).setup().get();
        // the details pane of a desk phone
        activity.showDetailFragment(new HomeDesktop());
        // Lets the fragment transaction run and HomeDesktop attach its child dashboards before
        // they are searched.
        idle();
        home = (HomeDesktop) activity.getSupportFragmentManager().findFragmentById(R.id.details_container);
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            // The same empty name is the key that personal() uses to read the list.
            if ("".equals(f.getArguments().getString(DashboardFragment.ARG_NAME))) {
                grid = f.getView().findViewById(R.id.dynamic_grid);
            }
        }
        // Makes setUp fail when no child matched, so no test ever runs with a null grid.
        assertNotNull(grid);
    }

    /**
     * Returns the personal dashboard's items from Data, which are current only as of the last
     * readDashboardList.
     */
    private List<DashboardItem> personal() {
        return Data.getDashboardList("");
    }

    private void tapTile(int position) {
        // Builds the tile's view through the adapter and passes the position as both position and
        // id, like a real item click.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    private void addSpeeddial(String name, String number) {
        // The add tile is always the last item, so its position is the count minus one; after two
        // speed dials that is 2.
        tapTile(grid.getAdapter().getCount() - 1);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choice.getListView();
        // Item 1 of the add choice list opens the speed dial form.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.number)).setText(number);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the save queued by the positive button so that the new tile and its table rows
        // exist before the next step.
        idle();
    }

    /** A complete answer of getAddressBookEntries as the PAL delivers it, on its own thread: Carol Cook. */
    private static void readAddressBook() throws InterruptedException {
        // The answer is delivered on its own thread and joined, so the listener runs off the main
        // thread; idle then runs what it queued there.
        Thread pal = new Thread(() -> new PalServiceListener().onGetAddressBookResponse(new ResponseDataList(
                "<transactionResult><method>getAddressBookEntries</method><result>SUCCESS</result><answer><entry>"
                + "<id>b1003</id><firstName>Carol</firstName><lastName>Cook</lastName>"
                + "<businessPhone>+4930555103</businessPhone></entry></answer></transactionResult>"), true));
        pal.start();
        pal.join();
        idle();
    }

    private static MotionEvent touch(int action, View target) {
        // Down time and event time are the same instant, and the point is the centre of the target
        // view in the grid's own coordinates.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, target.getLeft() + target.getWidth() / 2f,
                target.getTop() + target.getHeight() / 2f, 0);
    }

    @Test
    public void speeddialsAreAddedReorderedAndCalledFromTheirTiles() {
        addSpeeddial("Pizza", "0301111");
        addSpeeddial("Taxi", "0302222");
        // After two adds, the add tile sits at position 2, behind the two speed dials.
        assertTrue(grid.getAdapter().getItem(2) instanceof DashboardItemAdd);

        // the local tables hold them in the grid's order
        assertEquals(2, Data.readSpeeddialList().size());
        Data.readDashboardList();
        assertEquals("Pizza", ((DashboardItemSpeeddial) personal().get(0)).getSpeeddial().getName());

        // drag Taxi onto the first place
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 900, 600);
        // A long click on the second tile starts the drag, and a move and a release over the first
        // tile's centre drop it there.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        grid.onTouchEvent(touch(MotionEvent.ACTION_MOVE, grid.getChildAt(0)));
        grid.onTouchEvent(touch(MotionEvent.ACTION_UP, grid.getChildAt(0)));
        idle();
        Data.readDashboardList();
        assertEquals("Taxi", ((DashboardItemSpeeddial) personal().get(0)).getSpeeddial().getName());

        // the tile's details call its number and remove it, each button tapped where it shows
        tapTile(0);
        // The tile's details open as a child dialog fragment of HomeDesktop, found by its tag.
        DialogFragment popup = (DialogFragment) home.getChildFragmentManager().findFragmentByTag("SpeeddialDetailViewPopup");
        assertNotNull(popup);
        tap(popup.getDialog().findViewById(R.id.call_button));
        // endsWith lets the dialled number carry something in front of the stored 0302222.
        assertTrue(UserInfo.getLastDialedNumber().endsWith("0302222"));
        // Delete asks for a confirmation first, and the removal happens on that dialog's positive
        // button.
        tap(popup.getDialog().findViewById(R.id.delete_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, Data.readSpeeddialList().size());
        Data.readDashboardList();
        // With Taxi removed, Pizza moves back into the first place.
        assertEquals("Pizza", ((DashboardItemSpeeddial) personal().get(0)).getSpeeddial().getName());
    }

    @Test
    public void aFavouriteKeepsOneTileWhenTheAddressBookIsReadAgain() throws Exception {
        // Marks contact b1003 as a favourite before any address book answer arrives.
        Data.getAddressBook().addFavorite(new Favorite("b1003"));
        readAddressBook();
        // each start of the main activity reads the address book again, with new contacts
        readAddressBook();
        // Counts the personal tiles for b1003; a second reading of the book must not add a second
        // tile.
        int tiles = 0;
        for (DashboardItem item : personal()) {
            if (item.isContact() && ((DashboardItemContact) item).getContact().bookId.equals("b1003")) {
                tiles++;
            }
        }
        assertEquals(1, tiles);
    }
}
