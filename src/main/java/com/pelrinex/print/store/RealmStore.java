/*
 * Wraps a per-thread Realm database handle for the print app's stored models, offering generic
 * transactional helpers (find, save, replace, delete) and queries for recent endpoints, recent and
 * queued documents, and printer lists keyed by endpoint type. Each thread gets its own store from
 * a ThreadLocal: it is opened on the first getInstance call and dropped by close or reset, so
 * every object it returns belongs to that thread's Realm. Enterprise printer views start from
 * Location rows filtered by tag key/value pairs, then take Printer rows whose locationId matches,
 * optionally narrowed by a case-insensitive text search. Results go into new UserPrinters
 * containers that are built in memory and never written back.
 */
package com.pelrinex.print.store;

import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.base.BaseApplication;
import com.pelrinex.print.models.Location;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.PrinterSearchEntry;
import com.pelrinex.print.models.PrinterStatus;
import com.pelrinex.print.models.RealmEntry;
import com.pelrinex.print.models.RealmString;
import com.pelrinex.print.models.RecentDocument;
import com.pelrinex.print.models.RecentlyUsedEndPoint;
import com.pelrinex.print.models.UqDocument;
import com.pelrinex.print.models.UserPrinters;
import com.pelrinex.print.models.EndpointType;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmStore {

    /**
     * The first getInstance call on a thread builds a store, which opens the default Realm.
     * Calling remove() in close or reset clears the slot, so the next getInstance on that thread
     * builds a new store instead of returning a closed one.
     */
    static private ThreadLocal<RealmStore> instances = new ThreadLocal<RealmStore>() {
        @Override
        protected RealmStore initialValue() {
            return createInstance();
        }

        protected RealmStore createInstance() {
            return new RealmStore();
        }
    };

    /**
     * A Realm handle may only be used on the thread that opened it, so this field and every
     * managed object it returns must stay on the creating thread.
     */
    protected Realm realm;

    protected RealmStore() {
        realm = Realm.getDefaultInstance();
    }

    /**
     * This thread's handle is closed before deleteRealm runs because Realm refuses to delete files
     * while an instance on that configuration is still open. Stores held by other threads are not
     * closed here.
     */
    public void reset() {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }

        AsyncRunner.shutdownExecutor();
        Realm.deleteRealm(BaseApplication.getInstance().getRealmConfiguration());

        RealmStore.instances.remove();
    }

    static public RealmStore getInstance() {
        return RealmStore.instances.get();
    }

    /**
     * After this call the store's handle is closed and the thread slot is cleared, so callers must
     * drop this reference and call getInstance again.
     */
    public void close() {
        if (this.realm != null && !this.realm.isClosed()) {
            this.realm.close();
        }

        RealmStore.instances.remove();
    }

    /**
     * Returns null when the table is empty; otherwise returns a managed object that is live only
     * while the handle is open.
     */
    public <T extends RealmObject> T findFirst(Class<T> theClass) {
        return realm.where(theClass).findFirst();
    }

    /**
     * The table is cleared and obj is copied in within one transaction, so readers never see an
     * empty table. The returned value is the managed copy, and the argument stays as it was
     * passed.
     */
    public <T extends RealmObject> T replace(T obj) {
        T result;
        realm.beginTransaction();
        realm.delete(obj.getClass());
        result = realm.copyToRealm(obj);
        realm.commitTransaction();

        return result;
    }

    /**
     * Works like replace for a whole list: every row of theClass is removed, then all objects are
     * inserted, in one transaction.
     */
    public <T extends RealmObject> List<T> replaceAll(Class<T> theClass, List<T> objects) {
        List<T> result;
        realm.beginTransaction();
        realm.delete(theClass);

        result = realm.copyToRealm(objects);

        realm.commitTransaction();

        return result;
    }

    public <T extends RealmObject> List<T> findAll(Class<T> theClass) {
        return realm.where(theClass).findAll();
    }

    /**
     * Deletes every row whose int field equals value, not only the first match.
     */
    public <T extends RealmObject> void deleteWhereIntEquals(Class<T> theClass, String fieldName, int value) {
        realm.beginTransaction();

        realm.where(theClass)
                .equalTo(fieldName, value)
                .findAll()
                .deleteAllFromRealm();

        realm.commitTransaction();
    }

    /**
     * The argument order (field, value, class) differs from deleteWhereIntEquals. Returns null
     * when no row matches.
     */
    public <T extends RealmObject> T findFirstWhereIntEquals(String fieldName, int value, Class<T> theClass) {
        return realm.where(theClass).equalTo(fieldName, value).findFirst();
    }

    public <T extends RealmObject> void deleteAll(Class<T> theClass) {
        realm.beginTransaction();
        realm.delete(theClass);
        realm.commitTransaction();
    }

    /**
     * obj must be a managed object of this Realm, because deleteFromRealm works on the stored row.
     */
    public <T extends RealmObject> void delete(T obj) {
        realm.beginTransaction();
        obj.deleteFromRealm();
        realm.commitTransaction();
    }

    /**
     * A list turns invalid once its owning object is deleted or its Realm is closed, so that case
     * returns without opening a transaction. deleteAllFromRealm removes the element objects
     * themselves, not only the links to them.
     */
    public <T extends RealmObject> void deleteList(RealmList<T> list) {
        if (!list.isValid()) {
            return;
        }

        realm.beginTransaction();
        list.deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * copyToRealmOrUpdate matches on the model's primary key: a new key inserts a row and an
     * existing key overwrites it. The returned object is the managed copy.
     */
    public <T extends RealmObject> T save(T obj) {
        T result;

        realm.beginTransaction();
        result = realm.copyToRealmOrUpdate(obj);
        realm.commitTransaction();

        return result;
    }

    public <T extends RealmObject> boolean hasAny(Class<T> theClass) {
        return realm.where(theClass).count() > 0;
    }

    /**
     * Makes an unmanaged deep copy that stays readable after the handle is closed or on another
     * thread.
     */
    public <T extends RealmObject> T detach(T object) {
        return realm.copyFromRealm(object);
    }

    /**
     * Expects a stored UserPrinters row for endpointType. Only its printers are filtered by
     * searchText. Locations and grouping order are passed through as the stored lists.
     */
    public UserPrinters searchPrinters(EndpointType endpointType, String searchText) {
        UserPrinters result = new UserPrinters();
        result.setEndPointType(endpointType.getValue());

        UserPrinters source = findFirstWhereIntEquals("endPointType", endpointType.getValue(), UserPrinters.class);

        List<Printer> printers = filterByStringFields(Printer.class,
            source.getPrinters(), searchText);
        RealmList<Printer> printerList = new RealmList<>();
        printerList.addAll(printers);
        result.setPrinters(printerList);
        result.setLocations(source.getLocations());
        result.setGroupingOrder(source.getGroupingOrder());

        return result;
    }
    private <T extends RealmObject> RealmResults<T> filterByStringFields(Class<T> theClass, RealmResults<T> sourceData, String searchText) {
        RealmQuery<T> thisQuery = sourceData.where().beginGroup();

        ArrayList<Field> fields = new ArrayList<>();

        Field[] declaredFields = theClass.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getType().equals(String.class) && field.getDeclaredAnnotations().length > 0) {
                if (field.getAnnotation(Ignore.class) == null) {
                    fields.add(field);
                }
            }
        }

        for (int i=0; i<fields.size(); i++) {
            if (i > 0) thisQuery.or();
            thisQuery.contains(fields.get(i).getName(), searchText, Case.INSENSITIVE);
        }

        return thisQuery.endGroup().findAll();
    }
    /**
     * Same field selection as the RealmResults overload, but the query starts from the list's
     * where(), so only elements of sourceData can match.
     */
    private <T extends RealmObject> List<T> filterByStringFields(Class<T> theClass, RealmList<T> sourceData, String searchText) {
        RealmQuery<T> thisQuery = sourceData.where().beginGroup();

        ArrayList<Field> fields = new ArrayList<>();

        Field[] declaredFields = theClass.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getType().equals(String.class) && field.getDeclaredAnnotations().length > 0) {
                if (field.getAnnotation(Ignore.class) == null) {
                    fields.add(field);
                }
            }
        }

        for (int i=0; i<fields.size(); i++) {
            if (i > 0) thisQuery.or();
            thisQuery.contains(fields.get(i).getName(), searchText, Case.INSENSITIVE);
        }

        return thisQuery.endGroup().findAll();
    }

    /**
     * Home and Enterprise entries are merged and ordered newest date first. The ArrayList is a
     * plain container, but its elements are still managed objects.
     */
    public ArrayList<RecentlyUsedEndPoint> getRecentHomeEndPoints() {
        RealmResults<RecentlyUsedEndPoint> results = realm.where(RecentlyUsedEndPoint.class)
                .equalTo("endPointType", EndpointType.Home.getValue()).or()
                .equalTo("endPointType", EndpointType.Enterprise.getValue()).findAll();
        results = results.sort("date", Sort.DESCENDING);
        return new ArrayList<>(results);
    }

    /**
     * Keeps only fax entries whose faxNumber is neither null nor empty, newest first.
     */
    public ArrayList<RecentlyUsedEndPoint> getRecentFaxEndPoints() {
        RealmResults<RecentlyUsedEndPoint> results = realm.where(RecentlyUsedEndPoint.class)
                .equalTo("endPointType", EndpointType.Fax.getValue()).isNotNull("faxNumber").isNotEmpty("faxNumber").findAll();
        results = results.sort("date", Sort.DESCENDING);
        return new ArrayList<>(results);
    }

    /**
     * The endpoint type is set first so the lookup and the saved row use the same key. The child
     * lists are deleted before the container because deleting the container first would make its
     * lists invalid, and deleteList would then skip them, leaving orphaned printers, locations and
     * grouping entries. Each delete runs in its own transaction.
     */
    public void saveUserPrinters(UserPrinters userPrinters, EndpointType endpointType) {
        userPrinters.setEndPointType(endpointType.getValue());

        UserPrinters existingPrinters = findFirstWhereIntEquals("endPointType", endpointType.getValue(), UserPrinters.class);
        if (existingPrinters != null) {
            deleteList(existingPrinters.getPrinters());
            deleteList(existingPrinters.getLocations());
            deleteList(existingPrinters.getGroupingOrder());
            delete(existingPrinters);
        }
        save(userPrinters);
    }

    /**
     * Leaves out documents with a null or empty friendly name and returns live results, newest
     * createdDate first.
     */
    public List<RecentDocument> getRecentDocuments() {
        return realm.where(RecentDocument.class).notEqualTo("friendlyName", "").isNotNull("friendlyName").sort("createdDate", Sort.DESCENDING).findAll();
    }

    /**
     * The four contains conditions are grouped so their OR binds before the AND with the
     * friendly-name checks. Without the group, a match on faxNumber alone could bring back
     * documents that have a blank friendly name.
     */
    public List<RecentDocument> searchRecentDocuments(String searchText) {
        return realm.where(RecentDocument.class)
                .beginGroup()
                .contains("friendlyName", searchText, Case.INSENSITIVE)
                .or()
                .contains("fileType", searchText, Case.INSENSITIVE)
                .or()
                .contains("printerName", searchText, Case.INSENSITIVE)
                .or()
                .contains("faxNumber", searchText, Case.INSENSITIVE)
                .endGroup()
                .and()
                .notEqualTo("friendlyName", "")
                .isNotNull("friendlyName")
                .sort("createdDate", Sort.DESCENDING)
                .findAll();
    }

    /**
     * Uses the same blank-name filter and newest-first order as getRecentDocuments, applied to
     * queued documents.
     */
    public List<UqDocument> getUqDocuments() {
        return realm.where(UqDocument.class).notEqualTo("friendlyName", "").isNotNull("friendlyName").sort("createdDate", Sort.DESCENDING).findAll();
    }

    /**
     * Filters in three stages: locations by tags, then printers at those locations, then a text
     * search over those printers. The grouping order is taken from the stored Enterprise row,
     * which must exist.
     */
    public UserPrinters searchEnterprisePrinters(HashMap<String, String> tags, String searchText) {
        UserPrinters result = new UserPrinters();
        result.setEndPointType(EndpointType.Enterprise.getValue());

        RealmResults<Location> locations = queryLocations(tags);
        List<Printer> printers = filterByStringFields(Printer.class,
                queryPrintersByLocation(locations), searchText);
        RealmList<Location> locationList = new RealmList<>();
        locationList.addAll(locations);

        RealmList<Printer> printerList = new RealmList<>();
        printerList.addAll(printers);

        UserPrinters groupingSource = findFirstWhereIntEquals("endPointType", EndpointType.Enterprise.getValue(), UserPrinters.class);
        result.setPrinters(printerList);
        result.setLocations(locationList);
        result.setGroupingOrder(groupingSource.getGroupingOrder());

        return result;
    }

    /**
     * Returns null, not an empty list, when there is no Enterprise row or it has no grouping
     * order. The values are copied out as plain Strings, so the list does not depend on the Realm.
     */
    public ArrayList<String> getEnterpriseGroupingOrder(){
        UserPrinters source = findFirstWhereIntEquals("endPointType", EndpointType.Enterprise.getValue(),
                        UserPrinters.class);
        if(source == null)
            return null;
        RealmList<RealmString> list = source.getGroupingOrder();
        if(list == null || list.isEmpty())
            return null;

        ArrayList<String> result = new ArrayList<>();
        for(RealmString obj : list)
            result.add(obj.getValue());


        return result;
    }

    /**
     * Builds the same structure as searchEnterprisePrinters without the text search, so every
     * printer at a matching location is included.
     */
    public UserPrinters buildEnterprisePrinters(HashMap<String, String> tags) {
        RealmResults<Location> locations = queryLocations(tags);
        RealmList<Location> locationList = new RealmList<>();
        locationList.addAll(locations);

        RealmList<Printer> printerList = new RealmList<>();
        printerList.addAll(queryPrintersByLocation(locations));

        UserPrinters groupingSource = findFirstWhereIntEquals("endPointType", EndpointType.Enterprise.getValue(), UserPrinters.class);

        UserPrinters result = new UserPrinters();
        result.setEndPointType(EndpointType.Enterprise.getValue());
        result.setLocations(locationList);
        result.setPrinters(printerList);
        result.setGroupingOrder(groupingSource.getGroupingOrder());

        return result;
    }

    private RealmResults<Location> queryLocations(HashMap<String, String> tags) {
        RealmQuery<Location> query = realm.where(Location.class);
        if (tags != null && tags.size() > 0) {
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                // Key and value are separate conditions on the tag list, so candidates are then
                // kept only when one entry carries both. Successive tags are ANDed, and null or
                // empty tags return every location.
                query.equalTo("locationTags.entries.key", entry.getKey())
                        .equalTo("locationTags.entries.value", entry.getValue());
            }
            // The link query above only narrows the candidates, and hasAllTags re-checks exact
            // pairs. For example, with tags {Floor: 1}, a location with entries (Floor, 2) and
            // (Room, 1) passes the query because each condition matches a different entry, but
            // hasAllTags drops it. The kept ids rebuild a fresh query so the method can still
            // return RealmResults.
            ArrayList<Integer> ids = new ArrayList<>();
            for (Location location : query.findAll()) {
                if (hasAllTags(location, tags)) {
                    ids.add(location.getLocationId());
                }
            }
            query = realm.where(Location.class);
            // With no surviving ids, a query with no conditions would return every location. These
            // contradictory conditions make the result empty instead.
            if (ids.isEmpty()) {
                query.equalTo("locationId", 0).notEqualTo("locationId", 0);
            }
            // Surviving ids are ORed into one query, so the result is the union of those
            // locations.
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) query.or();
                query.equalTo("locationId", ids.get(i));
            }
        }
        return query.findAll();
    }

    /**
     * Each requested tag must match a single entry on both key and value. A null tag value matches
     * only a null entry value, and an empty tag map returns true.
     */
    private boolean hasAllTags(Location location, HashMap<String, String> tags) {
        RealmList<RealmEntry> entries = location.getLocationTags().getEntries();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            boolean found = false;
            for (RealmEntry entry : entries) {
                if (tag.getKey().equals(entry.getKey()) && (tag.getValue() == null
                        ? entry.getValue() == null : tag.getValue().equals(entry.getValue()))) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    private RealmResults<Printer> queryPrintersByLocation(RealmResults<Location> locations) {
        RealmQuery<Printer> query = realm.where(Printer.class);
        // Location ids are ORed. With no locations the conditions contradict and no printer is
        // returned.
        if (locations.isEmpty()) {
            query.equalTo("locationId", 0).notEqualTo("locationId", 0);
        }
        for(int i=0; i < locations.size(); i++){
            if(i > 0)query.or();
            query.equalTo("locationId", locations.get(i).getLocationId());
        }

        return query.findAll();
    }

    /**
     * Unlike queryPrintersByLocation, an empty id list adds no condition and the count would cover
     * all printers. groupLocationsByTag never passes an empty list, because each group is created
     * with one id.
     */
    private int countPrintersByLocationIds(ArrayList<Integer> locationIds, boolean includeOffline) {

        RealmQuery<Printer> query = realm.where(Printer.class);
        for(int i = 0; i < locationIds.size(); i++){
            if(i > 0){
                query.or();
            }
            query.equalTo("locationId",locationIds.get(i));
        }

        //filter out offline if request excludes them
        if(!includeOffline){
            // The online test is a bit check that the query does not express, so the rows are
            // loaded and counted in Java.
            RealmResults<Printer> results = query.findAll();
            int count = 0;
            for(int i = 0; i < results.size(); i++){
                Printer temp = results.get(i);
                // Counts a printer when its status is exactly UNKNOWN, or when every ONLINE bit is
                // set. A status that combines ONLINE with other flags still counts.
                if(temp.getStatus() == PrinterStatus.UNKNOWN.getValue() || (temp.getStatus() & PrinterStatus.ONLINE.getValue()) == PrinterStatus.ONLINE.getValue()){
                    count++;
                }
            }
            return count;
        }
        else{
            //No need to filter out anything so just send count request as is
            return (int)query.count();
        }
    }

    /*
     * This function will return an array list of searchEntries where each entry's display name is
     * a particular value based on the tagKey value that was passed into the function. i.e. if the
     * tag key passed is "Floor" and the location has a tag with key "Floor" its value should be
     * used to create a new search entry. So all locations on floor 1 will get bundled into a single
     * PrinterSearchEntry. The number associated with the search entry will be the number of
     * printers that match the search criteria and belong to one of the locations associated with
     * the unique display name.
     */
    public ArrayList<PrinterSearchEntry> groupLocationsByTag(HashMap<String, String> tags, String tagKey, boolean includeOffline) {

        // These are the same loose key/value link conditions as in queryLocations. A null tags map
        // skips them, and the exact check happens later in the loop.
        RealmQuery<Location> query = realm.where(Location.class);
        if (tags != null) {
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                query.equalTo("locationTags.entries.key", entry.getKey())
                        .equalTo("locationTags.entries.value", entry.getValue());
            }
        }
        // Every candidate must also have at least one entry whose key is tagKey, since only those
        // entries form groups.
        query.equalTo("locationTags.entries.key", tagKey);

        RealmResults<Location> results = query.findAll();

        HashMap<String, ArrayList<Integer>> groupings = new HashMap<>();
        for(Location location : results){
            // The key and value conditions above may match different entries.
            if(tags != null && !hasAllTags(location, tags)){
                continue;
            }
            RealmList<RealmEntry> entries = location.getLocationTags().getEntries();
            // A location with several tagKey entries joins each of their groups. If two entries
            // share both key and value, its id is added to one group twice; the count is
            // unaffected because the ids are ORed.
            for(RealmEntry entry : entries){
                if(entry.getKey().equals(tagKey)){

                    //add to an existing group associated with a display name
                    if(groupings.containsKey(entry.getValue())){
                        ArrayList<Integer> tempList = groupings.get(entry.getValue());
                        tempList.add(location.getLocationId());
                        groupings.put(entry.getValue(), tempList);
                    }
                    //no existing group associated with display value so create a new one
                    else {
                        ArrayList<Integer> tempList = new ArrayList<>();
                        tempList.add(location.getLocationId());
                        groupings.put(entry.getValue(),tempList);
                    }
                }
            }
        }

        ArrayList<PrinterSearchEntry> result = new ArrayList<>();
        ArrayList<String> keysAsArray = new ArrayList<>(groupings.keySet());
        // Groups are ordered by display value in natural String order, so a value of "10" sorts
        // before "2".
        Collections.sort(keysAsArray);
        for(String entry: keysAsArray){
            // Each group's count runs as a separate query over that group's location ids.
            result.add(new PrinterSearchEntry(entry,countPrintersByLocationIds(groupings.get(entry),includeOffline), PrinterSearchEntry.LocationType.DEFAULT));
        }

        return result;
    }

    /**
     * Counts only printers in the stored Enterprise container's list whose locationId is 0.
     * Returns 0 when there is no row or the list is empty.
     */
    public int countEnterprisePrinters(boolean includeOffline){

        UserPrinters printers = findFirstWhereIntEquals("endPointType", EndpointType.Enterprise.getValue(),
                        UserPrinters.class);

        if(printers == null || printers.getPrinters() == null || printers.getPrinters().isEmpty())
            return 0;

        RealmQuery<Printer> query = printers.getPrinters().where().equalTo("locationId", 0);//0 indicates no location id
        //filter out offline if request excludes them
        if(!includeOffline){
            RealmResults<Printer> results = query.findAll();
            int count = 0;
            for(int i = 0; i < results.size(); i++){
                Printer temp = results.get(i);
                if(temp.getStatus() == PrinterStatus.UNKNOWN.getValue() || (temp.getStatus() & PrinterStatus.ONLINE.getValue()) == PrinterStatus.ONLINE.getValue()){
                    count++;
                }
            }
            return count;
        }
        else{
            //No need to filter out anything so just send count request as is
            return (int)query.count();
        }

    }

    /**
     * The reads run inside a transaction, and the early return cancels it so the handle is not
     * left in a write transaction. Returns null, not an empty container, when no Enterprise
     * printers are stored.
     */
    public UserPrinters getUnassignedEnterprisePrinters() {
        realm.beginTransaction();
        UserPrinters printers = realm.where(UserPrinters.class)
                .equalTo("endPointType", EndpointType.Enterprise.getValue())
                .findFirst();

        if(printers == null || printers.getPrinters() == null || printers.getPrinters().isEmpty()) {
            realm.cancelTransaction();
            return null;
        }

        // The query runs on the container's own printer list, so only printers linked to the
        // stored Enterprise row are considered.
        RealmResults<Printer> results = printers.getPrinters().where().equalTo("locationId", 0)//0 indicates no location id
                .findAll();


        RealmList<Printer> printerList = new RealmList<>();
        printerList.addAll(results);
        realm.commitTransaction();
        // The printers are managed objects held in an in-memory list, while the locations and
        // grouping order are the stored lists, so the result is only usable on this thread while
        // the handle is open.
        UserPrinters result = new UserPrinters();
        result.setEndPointType(EndpointType.Enterprise.getValue());
        result.setLocations(printers.getLocations());
        result.setPrinters(printerList);
        result.setGroupingOrder(printers.getGroupingOrder());

        return result;
    }

}
