/*
 * Gives each listed Android resource id a second home in five static holder classes, one per
 * resource type: strings, colors, drawables, view ids and layouts. Each field is copied from the R
 * field of the same type and name. Nothing here is computed or checked, so each int is exactly the
 * R value it reads, and a wrong or stale R means wrong ids here. Each holder is initialized on its
 * own first use, unless the R field is a constant variable, in which case the value is inlined
 * into callers at compile time. Within each holder the fields are kept in alphabetical order.
 */
package unnamed;

/**
 * The outer class has no fields or methods of its own and only groups the holders. They are static
 * so a field reads as ResourceIds.Drawable.name with no instance, and touching one holder does not
 * initialize the others.
 */
public final class ResourceIds {

    /**
     * Inside ResourceIds this nested class shadows java.lang.String, so any text-typed code added
     * here must write java.lang.String in full. Likewise, a single-type import of
     * ResourceIds.String in another file shadows java.lang.String there.
     */
    public static final class String {
        /**
         * Each field here is a string resource id, not text, and must be resolved through the
         * resources before display. A name with no matching R.string field fails compilation, so
         * renames surface at build time.
         */
        public static final int allplay = R.string.allplay;
        public static final int allplay_allplayNamespace = R.string.allplay_allplayNamespace;
        public static final int allplay_create_group = R.string.allplay_create_group;
        public static final int allplay_create_group_instructions = R.string.allplay_create_group_instructions;
        public static final int allplay_dialog_cancel = R.string.allplay_dialog_cancel;
        public static final int allplay_dialog_device_cancel = R.string.allplay_dialog_device_cancel;
        public static final int allplay_dialog_ok = R.string.allplay_dialog_ok;
        public static final int allplay_dialog_switch_allplay_player = R.string.allplay_dialog_switch_allplay_player;
        public static final int allplay_edit_group = R.string.allplay_edit_group;
        public static final int allplay_edit_group_instructions = R.string.allplay_edit_group_instructions;
        public static final int allplay_group_button = R.string.allplay_group_button;
        public static final int allplay_master_volume = R.string.allplay_master_volume;
        public static final int allplay_media_content_source = R.string.allplay_media_content_source;
        public static final int allplay_please_select_default = R.string.allplay_please_select_default;
        public static final int allplay_please_select_from_allplay = R.string.allplay_please_select_from_allplay;
        public static final int allplay_please_wait = R.string.allplay_please_wait;
        /**
         * Both version entries are string resources, so even the version code arrives as text once
         * resolved and has to be parsed if a number is needed.
         */
        public static final int allplay_sdk_version = R.string.allplay_sdk_version;
        public static final int allplay_sdk_version_code = R.string.allplay_sdk_version_code;
        public static final int allplay_volume = R.string.allplay_volume;
        /**
         * The dialog_ entries carry no allplay_ prefix, so they sort after all allplay_ names. The
         * interruptible set has two title and message pairs, plus two per-source strings.
         */
        public static final int dialog_interruptible_group_message = R.string.dialog_interruptible_group_message;
        public static final int dialog_interruptible_group_title = R.string.dialog_interruptible_group_title;
        public static final int dialog_interruptible_message = R.string.dialog_interruptible_message;
        public static final int dialog_interruptible_source_bluetooth = R.string.dialog_interruptible_source_bluetooth;
        public static final int dialog_interruptible_source_linein = R.string.dialog_interruptible_source_linein;
        public static final int dialog_interruptible_title = R.string.dialog_interruptible_title;
        /**
         * Party mode has a title but only a single-player message, with no general message.
         */
        public static final int dialog_partymode_single_player_message = R.string.dialog_partymode_single_player_message;
        public static final int dialog_partymode_title = R.string.dialog_partymode_title;
    }

    /**
     * These are color resource ids, not ARGB values. Every field in every holder is a plain int,
     * so the compiler cannot stop a Color id from being passed where a color value or a Drawable
     * id is expected.
     */
    public static final class Color {
        /**
         * Only black, blue and white exist as allplay_ colors here. There is no allplay_gray
         * color, although Id and Layout both have gray names.
         */
        public static final int allplay_black = R.color.allplay_black;
        public static final int allplay_blue = R.color.allplay_blue;
        public static final int allplay_instruction_bgd = R.color.allplay_instruction_bgd;
        public static final int allplay_instruction_text = R.color.allplay_instruction_text;
        public static final int allplay_text_disabled = R.color.allplay_text_disabled;
        public static final int allplay_white = R.color.allplay_white;
        public static final int seek_bar_disabled = R.color.seek_bar_disabled;
        public static final int volume_slider_bgd = R.color.volume_slider_bgd;
    }

    /**
     * Drawable ids fall into a few families told apart only by prefix and suffix: allplay_
     * composite names, btn_ state images, icon_ images including two fourteen-frame sequences, and
     * slider_ parts.
     */
    public static final class Drawable {
        public static final int allplay_actionbar_button_anim = R.drawable.allplay_actionbar_button_anim;
        public static final int allplay_black_actionbar_button = R.drawable.allplay_black_actionbar_button;
        public static final int allplay_black_button = R.drawable.allplay_black_button;
        public static final int allplay_button_anim = R.drawable.allplay_button_anim;
        /**
         * Id also declares allplay_edit_group_button, read from R.id rather than R.drawable, so
         * the enclosing holder must be written whenever both are in scope.
         */
        public static final int allplay_edit_group_button = R.drawable.allplay_edit_group_button;
        public static final int allplay_gray_actionbar_button = R.drawable.allplay_gray_actionbar_button;
        public static final int allplay_gray_button = R.drawable.allplay_gray_button;
        public static final int allplay_group_checkbox = R.drawable.allplay_group_checkbox;
        public static final int allplay_select_checkbox = R.drawable.allplay_select_checkbox;
        public static final int allplay_slider_button = R.drawable.allplay_slider_button;
        public static final int allplay_volume_seek = R.drawable.allplay_volume_seek;
        public static final int allplay_white_actionbar_button = R.drawable.allplay_white_actionbar_button;
        public static final int allplay_white_button = R.drawable.allplay_white_button;
        /**
         * The btn_ suffixes name a button state. Only the action bar set has holo_dark and
         * holo_light variants, and only for disabled and normal; the plain set has black, gray and
         * white normals alone.
         */
        public static final int btn_allplay_actionbar_checked = R.drawable.btn_allplay_actionbar_checked;
        public static final int btn_allplay_actionbar_disabled_holo_dark = R.drawable.btn_allplay_actionbar_disabled_holo_dark;
        public static final int btn_allplay_actionbar_disabled_holo_light = R.drawable.btn_allplay_actionbar_disabled_holo_light;
        public static final int btn_allplay_actionbar_focused = R.drawable.btn_allplay_actionbar_focused;
        public static final int btn_allplay_actionbar_normal_black = R.drawable.btn_allplay_actionbar_normal_black;
        public static final int btn_allplay_actionbar_normal_gray = R.drawable.btn_allplay_actionbar_normal_gray;
        public static final int btn_allplay_actionbar_normal_holo_dark = R.drawable.btn_allplay_actionbar_normal_holo_dark;
        public static final int btn_allplay_actionbar_normal_holo_light = R.drawable.btn_allplay_actionbar_normal_holo_light;
        public static final int btn_allplay_actionbar_normal_white = R.drawable.btn_allplay_actionbar_normal_white;
        public static final int btn_allplay_actionbar_selected = R.drawable.btn_allplay_actionbar_selected;
        /**
         * The checkbox images cover each pairing of checked or unchecked with focused, normal or
         * selected, six in all, so adding a state means adding both a checked and an unchecked
         * field.
         */
        public static final int btn_allplay_checkbox_checked_focused = R.drawable.btn_allplay_checkbox_checked_focused;
        public static final int btn_allplay_checkbox_checked_normal = R.drawable.btn_allplay_checkbox_checked_normal;
        public static final int btn_allplay_checkbox_checked_selected = R.drawable.btn_allplay_checkbox_checked_selected;
        public static final int btn_allplay_checkbox_unchecked_focused = R.drawable.btn_allplay_checkbox_unchecked_focused;
        public static final int btn_allplay_checkbox_unchecked_normal = R.drawable.btn_allplay_checkbox_unchecked_normal;
        public static final int btn_allplay_checkbox_unchecked_selected = R.drawable.btn_allplay_checkbox_unchecked_selected;
        public static final int btn_allplay_checked = R.drawable.btn_allplay_checked;
        /**
         * The edit-group button has focused, normal and selected images but no checked or disabled
         * one.
         */
        public static final int btn_allplay_edit_group_focused = R.drawable.btn_allplay_edit_group_focused;
        public static final int btn_allplay_edit_group_normal = R.drawable.btn_allplay_edit_group_normal;
        public static final int btn_allplay_edit_group_selected = R.drawable.btn_allplay_edit_group_selected;
        public static final int btn_allplay_focused = R.drawable.btn_allplay_focused;
        public static final int btn_allplay_normal_black = R.drawable.btn_allplay_normal_black;
        public static final int btn_allplay_normal_gray = R.drawable.btn_allplay_normal_gray;
        public static final int btn_allplay_normal_white = R.drawable.btn_allplay_normal_white;
        public static final int btn_allplay_selected = R.drawable.btn_allplay_selected;
        /**
         * Fourteen action bar frames are numbered 01 to 14. The two-digit padding keeps
         * alphabetical and numeric order the same, so a fifteenth frame would be frame_15, placed
         * after frame_14.
         */
        public static final int icon_allplay_actionbar_frame_01 = R.drawable.icon_allplay_actionbar_frame_01;
        public static final int icon_allplay_actionbar_frame_02 = R.drawable.icon_allplay_actionbar_frame_02;
        public static final int icon_allplay_actionbar_frame_03 = R.drawable.icon_allplay_actionbar_frame_03;
        public static final int icon_allplay_actionbar_frame_04 = R.drawable.icon_allplay_actionbar_frame_04;
        public static final int icon_allplay_actionbar_frame_05 = R.drawable.icon_allplay_actionbar_frame_05;
        public static final int icon_allplay_actionbar_frame_06 = R.drawable.icon_allplay_actionbar_frame_06;
        public static final int icon_allplay_actionbar_frame_07 = R.drawable.icon_allplay_actionbar_frame_07;
        public static final int icon_allplay_actionbar_frame_08 = R.drawable.icon_allplay_actionbar_frame_08;
        public static final int icon_allplay_actionbar_frame_09 = R.drawable.icon_allplay_actionbar_frame_09;
        public static final int icon_allplay_actionbar_frame_10 = R.drawable.icon_allplay_actionbar_frame_10;
        public static final int icon_allplay_actionbar_frame_11 = R.drawable.icon_allplay_actionbar_frame_11;
        public static final int icon_allplay_actionbar_frame_12 = R.drawable.icon_allplay_actionbar_frame_12;
        public static final int icon_allplay_actionbar_frame_13 = R.drawable.icon_allplay_actionbar_frame_13;
        public static final int icon_allplay_actionbar_frame_14 = R.drawable.icon_allplay_actionbar_frame_14;
        public static final int icon_allplay_android_phone = R.drawable.icon_allplay_android_phone;
        public static final int icon_allplay_android_tablet = R.drawable.icon_allplay_android_tablet;
        public static final int icon_allplay_checked = R.drawable.icon_allplay_checked;
        /**
         * A second fourteen-frame sequence uses the same numbering as the action bar frames but
         * reads different R fields.
         */
        public static final int icon_allplay_frame_01 = R.drawable.icon_allplay_frame_01;
        public static final int icon_allplay_frame_02 = R.drawable.icon_allplay_frame_02;
        public static final int icon_allplay_frame_03 = R.drawable.icon_allplay_frame_03;
        public static final int icon_allplay_frame_04 = R.drawable.icon_allplay_frame_04;
        public static final int icon_allplay_frame_05 = R.drawable.icon_allplay_frame_05;
        public static final int icon_allplay_frame_06 = R.drawable.icon_allplay_frame_06;
        public static final int icon_allplay_frame_07 = R.drawable.icon_allplay_frame_07;
        public static final int icon_allplay_frame_08 = R.drawable.icon_allplay_frame_08;
        public static final int icon_allplay_frame_09 = R.drawable.icon_allplay_frame_09;
        public static final int icon_allplay_frame_10 = R.drawable.icon_allplay_frame_10;
        public static final int icon_allplay_frame_11 = R.drawable.icon_allplay_frame_11;
        public static final int icon_allplay_frame_12 = R.drawable.icon_allplay_frame_12;
        public static final int icon_allplay_frame_13 = R.drawable.icon_allplay_frame_13;
        public static final int icon_allplay_frame_14 = R.drawable.icon_allplay_frame_14;
        /**
         * Speaker icons come in plain, disabled and group forms; the phone, tablet and tv icons
         * sit elsewhere in the alphabetical order.
         */
        public static final int icon_allplay_speaker = R.drawable.icon_allplay_speaker;
        public static final int icon_allplay_speaker_disabled = R.drawable.icon_allplay_speaker_disabled;
        public static final int icon_allplay_speaker_group = R.drawable.icon_allplay_speaker_group;
        public static final int icon_allplay_tv = R.drawable.icon_allplay_tv;
        public static final int icon_allplay_unchecked = R.drawable.icon_allplay_unchecked;
        public static final int icon_allplay_volume_loud = R.drawable.icon_allplay_volume_loud;
        public static final int icon_allplay_volume_soft = R.drawable.icon_allplay_volume_soft;
        /**
         * The slider thumb uses the same state words as the btn_ images (disabled, focused,
         * normal, selected) but has no checked image.
         */
        public static final int slider_allplay_thumb_disabled = R.drawable.slider_allplay_thumb_disabled;
        public static final int slider_allplay_thumb_focused = R.drawable.slider_allplay_thumb_focused;
        public static final int slider_allplay_thumb_normal = R.drawable.slider_allplay_thumb_normal;
        public static final int slider_allplay_thumb_selected = R.drawable.slider_allplay_thumb_selected;
        /**
         * Background, foreground and progress parts of the volume slider are three separate ids.
         */
        public static final int slider_allplay_volume_bgd = R.drawable.slider_allplay_volume_bgd;
        public static final int slider_allplay_volume_fgd = R.drawable.slider_allplay_volume_fgd;
        public static final int slider_allplay_volume_progress = R.drawable.slider_allplay_volume_progress;
    }

    /**
     * View ids use two prefixes, alert_dialog_ and allplay_, plus two unprefixed names at the end.
     */
    public static final class Id {
        /**
         * The five alert_dialog_ ids sort before every allplay_ id, so new ones belong in that
         * block.
         */
        public static final int alert_dialog_button = R.id.alert_dialog_button;
        public static final int alert_dialog_layout = R.id.alert_dialog_layout;
        public static final int alert_dialog_message = R.id.alert_dialog_message;
        public static final int alert_dialog_ok_button = R.id.alert_dialog_ok_button;
        public static final int alert_dialog_title = R.id.alert_dialog_title;
        /**
         * The same simple name exists in Id and in Color. Only the enclosing class tells a view
         * id from a color id, so an unqualified static import of both would be ambiguous.
         */
        public static final int allplay_black = R.id.allplay_black;
        /**
         * The black, gray and white ids each have an _actionbar twin. Layout holds matching names
         * under all_play_, with an extra underscore, so a search for allplay_black finds the id
         * but not the layout.
         */
        public static final int allplay_black_actionbar = R.id.allplay_black_actionbar;
        public static final int allplay_device_checkbox = R.id.allplay_device_checkbox;
        public static final int allplay_device_icon = R.id.allplay_device_icon;
        public static final int allplay_device_layout = R.id.allplay_device_layout;
        public static final int allplay_device_name = R.id.allplay_device_name;
        public static final int allplay_device_volume_bar = R.id.allplay_device_volume_bar;
        public static final int allplay_dialog_buttons_layout = R.id.allplay_dialog_buttons_layout;
        /**
         * The dialog has separate cancel, ok and group button ids, plus layout ids for the button
         * row and the volume area.
         */
        public static final int allplay_dialog_cancel_button = R.id.allplay_dialog_cancel_button;
        public static final int allplay_dialog_devices_list = R.id.allplay_dialog_devices_list;
        public static final int allplay_dialog_group_button = R.id.allplay_dialog_group_button;
        public static final int allplay_dialog_layout = R.id.allplay_dialog_layout;
        public static final int allplay_dialog_ok_button = R.id.allplay_dialog_ok_button;
        public static final int allplay_dialog_title = R.id.allplay_dialog_title;
        public static final int allplay_dialog_volume_layout = R.id.allplay_dialog_volume_layout;
        public static final int allplay_edit_group_button = R.id.allplay_edit_group_button;
        public static final int allplay_external_source = R.id.allplay_external_source;
        /**
         * No Color.allplay_gray exists, so the gray name appears only in this id and in the gray
         * drawables and layouts.
         */
        public static final int allplay_gray = R.id.allplay_gray;
        public static final int allplay_gray_actionbar = R.id.allplay_gray_actionbar;
        public static final int allplay_instruction = R.id.allplay_instruction;
        public static final int allplay_volume_bar = R.id.allplay_volume_bar;
        /**
         * Color also has allplay_white, the same clash the allplay_black note describes.
         */
        public static final int allplay_white = R.id.allplay_white;
        public static final int allplay_white_actionbar = R.id.allplay_white_actionbar;
        /**
         * These are the only two ids without a prefix, so a search for allplay_ or alert_dialog_
         * will miss them.
         */
        public static final int check = R.id.check;
        public static final int radio = R.id.radio;
    }

    /**
     * Layout names use the all_play_ prefix, with an underscore, where every other holder uses
     * allplay_.
     */
    public static final class Layout {
        /**
         * Black, gray and white each come as three layouts: plain, actionbar and actionbar_button,
         * nine fields in all.
         */
        public static final int all_play_black = R.layout.all_play_black;
        public static final int all_play_black_actionbar = R.layout.all_play_black_actionbar;
        public static final int all_play_black_actionbar_button = R.layout.all_play_black_actionbar_button;
        public static final int all_play_device_list = R.layout.all_play_device_list;
        public static final int all_play_gray = R.layout.all_play_gray;
        public static final int all_play_gray_actionbar = R.layout.all_play_gray_actionbar;
        public static final int all_play_gray_actionbar_button = R.layout.all_play_gray_actionbar_button;
        /**
         * The word order here is the reverse of the dialog_interruptible_ strings, so a search by
         * one name will not find the other.
         */
        public static final int all_play_interruptible_dialog = R.layout.all_play_interruptible_dialog;
        /**
         * The six list_item_ layouts cover a device, a device in a group, a device with volume, a
         * group, and two instruction rows.
         */
        public static final int all_play_list_item_device = R.layout.all_play_list_item_device;
        public static final int all_play_list_item_device_in_group = R.layout.all_play_list_item_device_in_group;
        public static final int all_play_list_item_device_volume = R.layout.all_play_list_item_device_volume;
        public static final int all_play_list_item_group = R.layout.all_play_list_item_group;
        public static final int all_play_list_item_group_instruction = R.layout.all_play_list_item_group_instruction;
        public static final int all_play_list_item_select_instruction = R.layout.all_play_list_item_select_instruction;
        public static final int all_play_white = R.layout.all_play_white;
        public static final int all_play_white_actionbar = R.layout.all_play_white_actionbar;
        public static final int all_play_white_actionbar_button = R.layout.all_play_white_actionbar_button;
    }
}
