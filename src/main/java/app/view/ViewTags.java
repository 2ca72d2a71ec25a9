/*
 * Holds three int tag identifiers assigned in the static block, so each read fetches the field
 * instead of an inlined constant.
 */
package app.view;

public abstract class ViewTags {
    public static final int fragment_container_view_tag;
    public static final int special_effects_controller_view_tag;
    public static final int visible_removing_fragment_view_tag;

    static {
        fragment_container_view_tag = 2131296467;
        special_effects_controller_view_tag = 2131296670;
        visible_removing_fragment_view_tag = 2131296762;
    }
}
