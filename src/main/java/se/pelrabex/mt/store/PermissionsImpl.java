/*
 * Holds six read and write flags in one int and decides whether a user may read or write an
 * object. The int is written by the setters and read by the getters and by allows. In allows, an
 * admin always passes, the owner passes on the owner bits, and anyone passes on the all bits. The
 * group bits are stored and copied but never checked by allows.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTUser;

/**
 * Read and write permissions kept as bits: owner read 1, owner write 2, group read 4, group
 * write 8, all read 16, all write 32.
 */
class PermissionsImpl implements MTPermissions {

    /**
     * 63 is 1 + 2 + 4 + 8 + 16 + 32, so a new instance grants all six permissions until a setter
     * clears a bit.
     */
    int bits = 63;

    /**
     * @return the bits of any permissions
     */
    static int bits(MTPermissions permissions) {
        // Goes through a fresh instance's setters so that any implementation's flags come out in
        // this bit layout. All six setters run, so none of the starting 63 is left over. Example:
        // owner read and owner write alone give 1 | 2 = 3.
        PermissionsImpl p = new PermissionsImpl();
        p.setOwnerRead(permissions.isOwnerRead());
        p.setOwnerWrite(permissions.isOwnerWrite());
        p.setGroupRead(permissions.isGroupRead());
        p.setGroupWrite(permissions.isGroupWrite());
        p.setAllRead(permissions.isAllRead());
        p.setAllWrite(permissions.isAllWrite());
        return p.bits;
    }

    private boolean get(int bit) {
        return (bits & bit) != 0;
    }

    private void set(int bit, boolean value) {
        // OR sets the bit and AND with its complement clears it; the other five bits are left as
        // they are.
        bits = value ? bits | bit : bits & ~bit;
    }

    /**
     * @param write 0 to ask for reading, 1 for writing
     * @return true if the user may read or write an object of that owner
     */
    boolean allows(MTUser user, long ownerID, int write) {
        // The null check comes before isAdmin, so a missing user is refused rather than
        // dereferenced.
        if (user == null) {
            return false;
        }
        if (user.isAdmin()) {
            return true;
        }
        // Only a UserImpl can be the owner; any other MTUser is judged on the all bits alone.
        boolean owner = user instanceof UserImpl && ((UserImpl) user).getID() == ownerID;
        // Shifting by write picks the bit. For write 0 the owner bit is 1 and the all bit is 16;
        // for write 1 they are 2 and 32. Because && binds tighter than ||, an owner without the
        // owner bit is still allowed when the all bit is set.
        return owner && get(1 << write) || get(16 << write);
    }

    @Override
    public boolean isOwnerRead() {
        return get(1);
    }

    @Override
    public void setOwnerRead(boolean value) {
        set(1, value);
    }

    @Override
    public boolean isOwnerWrite() {
        return get(2);
    }

    @Override
    public void setOwnerWrite(boolean value) {
        set(2, value);
    }

    @Override
    public boolean isGroupRead() {
        return get(4);
    }

    @Override
    public void setGroupRead(boolean value) {
        set(4, value);
    }

    @Override
    public boolean isGroupWrite() {
        return get(8);
    }

    @Override
    public void setGroupWrite(boolean value) {
        set(8, value);
    }

    @Override
    public boolean isAllRead() {
        return get(16);
    }

    @Override
    public void setAllRead(boolean value) {
        set(16, value);
    }

    @Override
    public boolean isAllWrite() {
        return get(32);
    }

    @Override
    public void setAllWrite(boolean value) {
        set(32, value);
    }
}
