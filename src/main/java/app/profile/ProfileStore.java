/*
 * Keeps a list of profiles plus a separate current profile that need not be in the list. findById,
 * removeById and addOrUpdate each scan the list in order and act on the first profile whose
 * getId() matches, so ids serve as the key. reset() replaces the current profile with an empty one
 * of id 0 and clears the list.
 */
package app.profile;

import java.util.Vector;

/**
 * quản lý mảng profile
 */
public final class ProfileStore {
    private Profile current;
    /**
     * Raw Vector whose elements are cast to Profile when read, so only Profile objects may be
     * added.
     */
    private Vector profiles;

    public ProfileStore() {
        current = new Profile();
        current.setId(0);
        current.setInfo("asdsadasd");
        current.setName("1456165165");
        profiles = new Vector();
    }

    /**
     * find profile by id
     * @param id
     * @return null if not found
     */
    public final Profile findById(int id) {
        Profile p;
        for (int i = 0; i < profiles.size(); i++) {
            p = (Profile) profiles.elementAt(i);
            if (p.getId() == id) return p;
        }
        return null;
    }

    public final void setCurrent(Profile p) {
        current = p;
    }

    public final Profile[] getProfiles() {
        // A new array on each call; editing it does not change the list, though the Profile
        // objects in it are shared.
        Profile p[] = new Profile[profiles.size()];
        profiles.copyInto(p);
        return p;
    }

    public final int size() {
        return profiles.size();
    }

    public final void removeById(int id) {
        for (int i = 0; i < profiles.size(); i++) {
            if (((Profile) profiles.elementAt(i)).getId() == id) {
                profiles.removeElementAt(i);
                break;//ko quet tiep
            }
        }
    }

    /**
     * A match is replaced in place, keeping its position; otherwise p is appended. E.g. with ids
     * [3, 5], adding id 5 gives [3, 5] holding the new object, and adding 7 gives [3, 5, 7].
     */
    public final void addOrUpdate(Profile p) {
        for (int i = 0; i < profiles.size(); i++) {
            if (((Profile) profiles.elementAt(i)).getId() == p.getId()) {
                profiles.setElementAt(p, i);
                return;
            }
        }

        //la profile moi -> insert
        profiles.addElement(p);
    }

    public final Profile getCurrent() {
        return current;
    }

    public final void reset() {
        current = new Profile();
        current.setId(0);
        current.setInfo("");
        current.setName("");
        profiles.removeAllElements();
    }
}// end class ProfileStore
