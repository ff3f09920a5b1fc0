/*
 * Six read and write flags, one pair each for the owner, the object's group and everyone else,
 * each with its own getter and setter.
 */
package se.pelrabex.extensions.store;

/**
 * The read and write permissions on a stored object for its owner, its group and everybody else.
 */
public interface MTPermissions {

    boolean isOwnerRead();

    void setOwnerRead(boolean value);

    boolean isOwnerWrite();

    void setOwnerWrite(boolean value);

    boolean isGroupRead();

    void setGroupRead(boolean value);

    boolean isGroupWrite();

    void setGroupWrite(boolean value);

    boolean isAllRead();

    void setAllRead(boolean value);

    boolean isAllWrite();

    void setAllWrite(boolean value);
}
