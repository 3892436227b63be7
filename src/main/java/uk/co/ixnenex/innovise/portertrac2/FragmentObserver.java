/*
 * Observable that marks itself changed before each notify, so every call reaches all observers.
 */
package uk.co.ixnenex.innovise.portertrac2;

import java.util.Observable;

public class FragmentObserver extends Observable {
    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }
}
