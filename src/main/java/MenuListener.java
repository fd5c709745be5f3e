/**
 * Receives what a MenuScreen reports: key 64 for select (fire selects too), 128 for back, and 4 or
 * 8 for left or right on an enabled row. index is the row that was selected.
 */
public interface MenuListener
{
    void onMenuItemSelected(MenuScreen menu, int index, int key);
}
