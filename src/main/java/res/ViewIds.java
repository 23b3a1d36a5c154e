/*
 * View ids of the demo screen, over the R class that aapt generates.
 */
package res;

import rd.NADemo.R;

/**
 * This class shares its simple name with app.nid.ViewIds, so code that uses both must give the
 * full name of at least one.
 */
public final class ViewIds {
    /**
     * Each field copies, when the class is first loaded, the int that aapt assigned in R.id to the
     * layout view declared with the matching snake_case id, e.g. lib_info_text here.
     */
    public static final int libInfoText = R.id.lib_info_text;
    public static final int readerLayout = R.id.reader_layout;
    public static final int selectedReaderText = R.id.selected_reader_text;
    public static final int logText = R.id.log_text;
    public static final int readerSpinner = R.id.reader_spinner;
    public static final int photoImage = R.id.photo_image;
    public static final int logScroll = R.id.log_scroll;
    public static final int listOptionButton = R.id.list_option_button;
    public static final int getReaderListButton = R.id.get_reader_list_button;
    public static final int selectReaderButton = R.id.select_reader_button;
    public static final int deselectReaderButton = R.id.deselect_reader_button;
    public static final int connectCardButton = R.id.connect_card_button;
    public static final int disconnectCardButton = R.id.disconnect_card_button;
    public static final int readDataButton = R.id.read_data_button;
    public static final int readNumberButton = R.id.read_number_button;
    public static final int readPhotoButton = R.id.read_photo_button;
    public static final int readATextButton = R.id.read_a_text_button;
    public static final int getEmvTextButton = R.id.get_emv_text_button;
    public static final int getLicenseInfoButton = R.id.get_license_info_button;
    public static final int cardInfoButton = R.id.card_info_button;
    public static final int getRidButton = R.id.get_rid_button;
    public static final int updateLicenseFileButton = R.id.update_license_file_button;
}
