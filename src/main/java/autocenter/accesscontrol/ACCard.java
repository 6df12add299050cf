/*
 * A card, identified by its name, with no fields beyond those of a named object.
 */
package autocenter.accesscontrol;

import autocenter.base.NamedObject;

public class ACCard extends NamedObject
{
}
