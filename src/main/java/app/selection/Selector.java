/*
 * Declares two methods that each return a model Selection.
 */
package app.selection;

import model.Selection;

public interface Selector {

    public Selection select (boolean update);

    public Selection getId ();

}
