/*
 * Exercises the RealmStore singleton over Realm under Robolectric, with the store closed after
 * each test. The first test saves enterprise locations and printers and checks grouping order,
 * grouping by tag, tag-filtered and plain search, and unassigned printers. It then checks that a
 * second save replaces them all. The second test covers recent fax endpoints and fax inbox
 * documents: filtering, ordering, deleting and detaching. The third checks that reset leaves no
 * stored User and voids managed objects. Builders at the end make the model objects each test
 * needs.
 */
package com.pelrinex.print.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrinex.print.models.EndpointType;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.print.models.Location;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.PrinterSearchEntry;
import com.pelrinex.print.models.PrinterStatus;
import com.pelrinex.print.models.RealmEntry;
import com.pelrinex.print.models.RealmMap;
import com.pelrinex.print.models.RealmString;
import com.pelrinex.print.models.RecentlyUsedEndPoint;
import com.pelrinex.print.models.User;
import com.pelrinex.print.models.UserPrinters;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's local cache (RealmStore over Realm) as the printer, fax and sign-out screens use it. */
@RunWith(RobolectricTestRunner.class)
public class RealmStoreTest {

    @After
    public void tearDown() {
        // All tests share one instance, so it is closed after each test.
        RealmStore.getInstance().close();
    }

    @Test
    public void workPrintersAreGroupedSearchedAndReplaced() {
        // Locations 3 and 5 are in building A and location 7 in B; 3 and 7 are on floor 1 and 5 on
        // floor 2. Printer 14 has location 0, which no saved location uses.
        RealmStore store = RealmStore.getInstance();
        store.saveUserPrinters(userPrinters(
                Arrays.asList(location(3, "Floor", "1", "Building", "A"),
                        location(7, "Floor", "1", "Building", "B"),
                        location(5, "Floor", "2", "Building", "A")),
                Arrays.asList(printer(11, 3, "Lobby Color", PrinterStatus.ONLINE),
                        printer(12, 7, "Office Mono", PrinterStatus.OFFLINE),
                        printer(13, 5, "Lab lobby", PrinterStatus.UNKNOWN),
                        printer(14, 0, "Unassigned LOBBY", PrinterStatus.ONLINE))),
                EndpointType.Enterprise);

        assertEquals(Arrays.asList("Floor", "Building"), store.getEnterpriseGroupingOrder());
        // Each entry is written as name:getPrinterId. Floor 1 covers locations 3 and 7 and floor 2
        // covers location 5; with true floor 1 gives 2, with false it gives 1.
        assertEquals(Arrays.asList("1:2", "2:1"), entries(store.groupLocationsByTag(null, "Floor", true)));
        assertEquals(Arrays.asList("1:1", "2:1"), entries(store.groupLocationsByTag(null, "Floor", false)));
        HashMap<String, String> buildingA = new HashMap<>();
        buildingA.put("Building", "A");
        // Filtering by building A leaves locations 3 (floor 1) and 5 (floor 2), one each.
        assertEquals(Arrays.asList("1:1", "2:1"), entries(store.groupLocationsByTag(buildingA, "Floor", true)));
        // Matching ignores case: "LOBBY" finds printers 11 and 13 in building A, but not printer
        // 14, which has no location in A.
        assertEquals(Arrays.asList("Lobby Color", "Lab lobby"),
                names(store.searchEnterprisePrinters(buildingA, "LOBBY").getPrinters()));
        // A chosen tag's key and value must stand in one entry: no location's floor is "A".
        HashMap<String, String> floorA = new HashMap<>();
        floorA.put("Floor", "A");
        assertTrue(store.searchEnterprisePrinters(floorA, "LOBBY").getPrinters().isEmpty());
        assertTrue(store.groupLocationsByTag(floorA, "Building", true).isEmpty());

        // The search over all enterprise printers also returns printer 14, whose location id
        // matches no saved location.
        assertEquals(Arrays.asList("Lobby Color", "Lab lobby", "Unassigned LOBBY"),
                names(store.searchPrinters(EndpointType.Enterprise, "lobby").getPrinters()));
        // Printer 14 is the only one whose location id matches none of the saved locations.
        assertEquals(Collections.singletonList("Unassigned LOBBY"),
                names(store.getUnassignedEnterprisePrinters().getPrinters()));
        assertEquals(1, store.countEnterprisePrinters(true));

        // A fresh list from the server replaces the stored one, its printers and locations.
        store.saveUserPrinters(userPrinters(Collections.singletonList(location(9, "Floor", "3", "Building", "C")),
                Collections.singletonList(printer(15, 9, "Roof Plotter", PrinterStatus.ONLINE))), EndpointType.Enterprise);

        // After the second save only printer 15 remains in the enterprise list.
        assertEquals(Collections.singletonList("Roof Plotter"),
                names(store.findFirstWhereIntEquals("endPointType", EndpointType.Enterprise.getValue(), UserPrinters.class).getPrinters()));
        // Only location 9, on floor 3, remains; the earlier floors are gone.
        assertEquals(Collections.singletonList("3:1"), entries(store.groupLocationsByTag(null, "Floor", true)));
        assertTrue(store.searchPrinters(EndpointType.Enterprise, "lobby").getPrinters().isEmpty());
        // Location 3 from the first save is no longer stored.
        assertNull(store.findFirstWhereIntEquals("locationId", 3, Location.class));
    }

    @Test
    public void recentFaxNumbersAndInboxDocumentsAreStoredAndDeleted() {
        RealmStore store = RealmStore.getInstance();
        store.replaceAll(RecentlyUsedEndPoint.class, Arrays.asList(
                new RecentlyUsedEndPoint(1, EndpointType.Fax.getValue(), "Old fax", "+1 555 0100", "2024-01-02T10:00:00"),
                new RecentlyUsedEndPoint(2, EndpointType.Fax.getValue(), "New fax", "+44 20 7946 0000", "2024-03-01T09:00:00"),
                new RecentlyUsedEndPoint(3, EndpointType.Fax.getValue(), "No number", "", "2024-04-01T09:00:00"),
                new RecentlyUsedEndPoint(4, EndpointType.Home.getValue(), "Home printer", null, "2024-02-01T09:00:00")));

        List<String> faxes = new ArrayList<>();
        for (RecentlyUsedEndPoint endPoint : store.getRecentFaxEndPoints()) faxes.add(endPoint.getDisplayName());
        // Newest first: "New fax" (March) comes before "Old fax" (January). "No number" is left
        // out despite its later date, because its number is empty. The home endpoint is left out
        // too.
        assertEquals(Arrays.asList("New fax", "Old fax"), faxes);
        // Only endpoint 4 is of home type.
        assertEquals(1, store.getRecentHomeEndPoints().size());

        store.replaceAll(FaxInboxDocument.class, Arrays.asList(
                new FaxInboxDocument(21, "2024-05-01", 2, "me", "+1 555 0100"),
                new FaxInboxDocument(22, "2024-05-02", 1, "me", "+1 555 0199")));
        // Deletes by the int field documentId; only document 22 should remain.
        store.deleteWhereIntEquals(FaxInboxDocument.class, "documentId", 21);

        List<FaxInboxDocument> inbox = store.findAll(FaxInboxDocument.class);
        assertEquals(1, inbox.size());
        FaxInboxDocument kept = store.findFirstWhereIntEquals("documentId", 22, FaxInboxDocument.class);
        // The detached copy is taken before the delete; the managed object becomes invalid, while
        // the copy still gives the sender.
        FaxInboxDocument detached = store.detach(kept);
        store.delete(kept);
        assertFalse(kept.isValid());
        assertEquals("+1 555 0199", detached.getSender());
        // Both inbox documents are gone after the delete.
        assertFalse(store.hasAny(FaxInboxDocument.class));
    }

    @Test
    public void signOutResetForgetsTheCache() {
        User user = new User();
        user.setEmail("ada@example.com");
        // replace returns the stored managed User, which is checked for validity after reset.
        User stored = RealmStore.getInstance().replace(user);
        assertEquals("ada@example.com", RealmStore.getInstance().findFirst(User.class).getEmail());

        RealmStore.getInstance().reset();

        assertFalse(stored.isValid());
        assertFalse(RealmStore.getInstance().hasAny(User.class));
    }

    private static UserPrinters userPrinters(List<Location> locations, List<Printer> printers) {
        UserPrinters result = new UserPrinters();
        result.setLocations(new RealmList<>(locations.toArray(new Location[0])));
        result.setPrinters(new RealmList<>(printers.toArray(new Printer[0])));
        // Floor then Building; this order is what getEnterpriseGroupingOrder must return.
        result.setGroupingOrder(new RealmList<>(new RealmString("Floor"), new RealmString("Building")));
        return result;
    }

    private static Location location(int id, String key1, String value1, String key2, String value2) {
        Location location = new Location();
        location.setLocationId(id);
        location.setName("Location " + id);
        // Each location gets exactly two tags, in the order given.
        location.setLocationTags(new RealmMap(new RealmList<>(new RealmEntry(key1, value1), new RealmEntry(key2, value2))));
        return location;
    }

    private static Printer printer(int id, int locationId, String name, PrinterStatus status) {
        Printer printer = new Printer();
        printer.setEndPointId(id);
        printer.setLocationId(locationId);
        printer.setDisplayName(name);
        printer.setStatus(status.getValue());
        return printer;
    }

    private static List<String> names(List<Printer> printers) {
        List<String> result = new ArrayList<>();
        for (Printer printer : printers) result.add(printer.getDisplayName());
        return result;
    }

    private static List<String> entries(List<PrinterSearchEntry> entries) {
        List<String> result = new ArrayList<>();
        for (PrinterSearchEntry entry : entries) result.add(entry.getName() + ":" + entry.getPrinterId());
        return result;
    }
}
