/*
 * Keeps the saved access points and the uid of the connected one in the default shared
 * preferences, stored as Gson JSON through a ComplexPreference. Every read goes through
 * getAccessPoints, which deserializes a fresh list on each call. A method that changes entries
 * must therefore modify that list and write it back with saveAccessPoints; edits to objects
 * returned earlier are not stored on their own. Lookups match entries by uid, while remove and
 * updateAccessPoint match them by AccessPoint.equals.
 */
package jp.co.zensavia.common.preferences;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.utils.AccessPoint;

public class AccessPointSharedPreferences {
    public final ComplexPreference preferences;
    public AccessPointSharedPreferences(Context context){
        preferences = new ComplexPreference(context);
    }

    private static final String KEY_ACCESS_POINT_ENTRY     = "access_point_entry";
    private static final String KEY_ACCESS_POINT_CONNECTED = "access_point_connected";
    private static final String KEY_ACCESS_POINT_LAST_CONNECTED = "access_point_last_connected";
    public final void saveAccessPoints(List<AccessPoint> objects){
        preferences.writeObject(KEY_ACCESS_POINT_ENTRY, objects);
    }
    public void saveConnectedAccessPoint(final AccessPoint point) {
        // Both keys hold only the uid. The last-connected one survives removeConnectedAccessPoint,
        // so getLastConnectedID still answers after a disconnect.
        preferences.writeObject(KEY_ACCESS_POINT_CONNECTED, point.getUId());
        preferences.writeObject(KEY_ACCESS_POINT_LAST_CONNECTED, point.getUId());
        // Upserts the point so the connected uid has a matching entry in the stored list for
        // getConnectedAccessPoint.
        this.updateAccessPoint(point);
    }
    public boolean isConnected(String uid){
        final String accessPoint = preferences.readObject(KEY_ACCESS_POINT_CONNECTED, String.class);
        return (accessPoint != null && accessPoint.equals(uid));
    }
    public int getCount() {
        return getAccessPoints().size();
    }
    public String addAccessPoint(final AccessPoint accessPoint) {
        List<AccessPoint> accessPoints = getAccessPoints();
        accessPoints.add(accessPoint);
        saveAccessPoints(accessPoints);
        return accessPoint.getUId();
    }

    public boolean remove(final AccessPoint point) {
        List<AccessPoint> accessPoints = getAccessPoints();

        // Uses AccessPoint.equals, and the list is rewritten only when an entry was actually
        // removed.
        boolean result = accessPoints.remove(point);
        if (result)
            saveAccessPoints(accessPoints);
        return result;
    }

    public void cleanupID(AccessPoint currentAP) {
        if (currentAP == null) {
            return;
        }
        List<AccessPoint> accessPoints = getAccessPoints();
        // Renumbers ids to list positions, e.g. stored ids 4, 7, 9 become 0, 1, 2. currentAP may
        // be a separate object, so it gets the new id of the entry it equals.
        for (int i = 0; i < accessPoints.size(); ++i) {
            accessPoints.get(i).setId(i);

            if (accessPoints.get(i).equals(currentAP)) {
                currentAP.setId(i);
            }
        }
        saveAccessPoints(accessPoints);
    }

    /**
     * アクセスポイントをすべて消去する
     */
    @VisibleForTesting
    public void removeAllAccessPoints(){
        // Only the list key is removed; the connected and last-connected uids stay stored.
        if(preferences.contains(KEY_ACCESS_POINT_ENTRY)){
            preferences.remove(KEY_ACCESS_POINT_ENTRY);
        }
    }

    public AccessPoint getConnectedAccessPoint() {
        // When nothing is connected this is null, no stored uid equals it, and the method returns
        // null.
        final String accessPoint = preferences.readObject(KEY_ACCESS_POINT_CONNECTED, String.class);
        final List<AccessPoint> accessPoints = getAccessPoints();
        for (AccessPoint ap:accessPoints) {
            if (ap.getUId().equals(accessPoint)) return ap;
        }
        return null;
    }
    public boolean existsAccessPoint(String uid){
        if(uid == null || uid.isEmpty()) return false;
        final List<AccessPoint> accessPoints = getAccessPoints();
        for (AccessPoint ap:accessPoints) {
            if (ap.getUId().equals(uid)) return true;
        }
        return false;
    }
    public AccessPoint findAccessPoint(@Nullable String uid) {
        if (uid == null) return null;
        final List<AccessPoint> accessPoints = getAccessPoints();
        for (AccessPoint ap:accessPoints) {
            if (ap.getUId().equals(uid)) return ap;
        }
        return null;
    }
    public int getMaxId(){
        // Starts at 0, so an empty list, or one with only negative ids, yields 0.
        int maxId = 0;
        for (AccessPoint a:getAccessPoints()) {
            if (maxId < a.getId()) {
                maxId = a.getId();
            }
        }
        return maxId;
    }
    public boolean nameExists(String name, String uid) {
        final List<AccessPoint> accessPoints = getAccessPoints();
        for (AccessPoint ac:accessPoints) {
            // A null uid checks every entry. Otherwise the entry with that uid is skipped, so
            // keeping a point's own name is not a clash.
            if ((uid == null || !ac.getUId().equals(uid))
                    && ac.getName().equals(name))
                return true;
        }
        return false;
    }

    @NonNull
    public List<AccessPoint> getAccessPoints(){
        List<AccessPoint> accessPoints = preferences.readObjectByType(
                KEY_ACCESS_POINT_ENTRY, new TypeToken<List<AccessPoint>>(){}.getType()
        );
        // Missing or unparsable JSON gives an empty mutable list, so callers can add to it and
        // save without a null check.
        return accessPoints == null
                ? new ArrayList<AccessPoint>()
                : accessPoints;
    }
    public String getLastConnectedID() {
        return preferences.readObject(KEY_ACCESS_POINT_LAST_CONNECTED, String.class);
    }

    public void removeConnectedAccessPoint() {
        // Read before the key is removed so the matching entry can still be found below.
        String connectedId = preferences.readObject(KEY_ACCESS_POINT_CONNECTED, String.class);
        preferences.remove(KEY_ACCESS_POINT_CONNECTED);
        List<AccessPoint> accessPoints = getAccessPoints();
        for (AccessPoint ap: accessPoints) {
            if (ap.getUId().equals(connectedId) && ap.getData() != null) {
                SSGPolicy policy = ap.getData().getDefaultSSGPolicy();
                if (policy != null) {
                    policy.removeGeneral();
                    policy.removeBookmark();
                    policy.removeSSGInfo();
                    policy.removeApplication();
                    policy.removePortalSite();
                    policy.removeAPIInfo();
                    policy.removeQuickAccess();
                    policy.removeProfileInfo();
                }
                ap.getData().setUserSSGPolicy(null);
                ap.getData().setSSGInfoItem(null);
                ap.setSyncPersonalInfo(null);
                ap.clearPersonalInfoUploaded();
                ap.clearUseOnlyDefaultQuickAccess();
                break;
            }
        }
        // Saved even when no entry matched, which just rewrites the list unchanged.
        this.saveAccessPoints(accessPoints);
    }

    public List<AccessPoint> updateAccessPoint(final AccessPoint point) {
        if (point == null) return null;

        List<AccessPoint> accessPoints = getAccessPoints();
        // indexOf relies on AccessPoint.equals; a match replaces the stored entry in place.
        int pos = accessPoints.indexOf(point);
        if (pos >= 0) {
            point.setFromIntent(false);
            accessPoints.set(pos, point);
        } else if (point.isFromIntent()) {
            String name = point.getName();
            // A point from an intent gets the first free name: with "AP" and "AP (1)" taken, i=0
            // and i=1 clash and it is added as "AP (2)". After each clash the point is renamed and
            // looked up again, replacing any entry it now equals. If no candidate up to " (999)"
            // is free or matches, the point is not added, but the list is still saved.
            for (int i = 0; i <= 999; ++i) {
                String newName = name + (i == 0 ? "" : (" (" + i + ")"));
                if (!nameExists(newName, null)) {
                    point.setFromIntent(false);
                    point.setName(newName);
                    accessPoints.add(point);
                    break;
                }
                point.setName(newName);
                pos = accessPoints.indexOf(point);
                if (pos >= 0) {
                    point.setFromIntent(false);
                    accessPoints.set(pos, point);
                    break;
                }
            }
        } else {
            // Points not from an intent are appended without a name check.
            accessPoints.add(point);
        }
        this.saveAccessPoints(accessPoints);
        // Returns the list as saved; the result is null only when point is null.
        return accessPoints;
    }
}
