/*
 * Display options for contact lists: which images each row shows, whether rows have a call button,
 * whether names are sorted, a gridRows value and a layout type taken from the LAYOUT_ constants.
 */
package quatezo.android.contacts;

// GenericListViewOptions class. Used to set up the customized Contact List views
public class GenericListViewOptions
{
  public boolean showFavoritesImage;
  public boolean showLocalImage;
  public boolean showLdapImage;
  public boolean hasCallButton;
  public boolean useSortedNames;
  public int gridRows;
  public int layoutType;

  public static final int LAYOUT_LIST = 0;
  public static final int LAYOUT_GRID_LARGE = 1;
  public static final int LAYOUT_GRID_SMALL = 2;
  public static final int LAYOUT_GRID_XXL = 3;

  /**
   * By default all images are shown, there is no call button, names are sorted and the plain list
   * layout is used.
   */
  public GenericListViewOptions()
  {
    showFavoritesImage = true;
    showLocalImage = true;
    showLdapImage = true;
    hasCallButton = false;
    useSortedNames = true;
    gridRows = 2;
    layoutType = LAYOUT_LIST;
  }
}
