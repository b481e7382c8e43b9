/* Stand-in for Realm Java (Realm can't run off Android): the base of the stored classes. */
package io.realm;

public abstract class RealmObject {
}
