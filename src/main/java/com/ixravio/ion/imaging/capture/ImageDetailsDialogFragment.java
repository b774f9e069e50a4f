package com.ixravio.ion.imaging.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the details of a taken picture: a name and one of the content types the server offers.
 * Save hands both to the listeners. The layout and item listeners are
 * {@code ImageDetailsLayoutListener} and {@code ContentTypeItemClickListener}, so this class holds
 * no anonymous class.
 */
public class ImageDetailsDialogFragment extends DialogFragment implements Toolbar.OnMenuItemClickListener,
        MediaContentTypesRetriever.MediaContentTypesRetrieverListener {

    /**
     * Receives the chosen content type key and the entered name.
     */
    public interface ImageDetailsDialogListener {
        void onImageInfoSelected(String mediaType, String description);
    }

    private final List<ImageDetailsDialogListener> listeners = new ArrayList<>();
    private final List<String> contentTypeKeys = new ArrayList<>();
    private ListView contentTypeList;
    private EditText titleField;
    private MenuItem saveMenuItem;
    private View processingSpinner;

    public void addImageDetailsDialogListener(final ImageDetailsDialogListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts the retrieval of the content types once the dialog is laid out.
     */
    static void loadContentTypes(final ImageDetailsDialogFragment fragment) {
        fragment.processingSpinner.setVisibility(View.VISIBLE);
        new MediaContentTypesRetriever().retrieveContentTypes(fragment);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.image_details_dialog, container, false);
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.image_details_title);
        toolbar.inflateMenu(R.menu.save_menu);
        toolbar.setOnMenuItemClickListener(this);
        saveMenuItem = toolbar.getMenu().findItem(R.id.save_menu_item);
        titleField = view.findViewById(R.id.image_info_title_field);
        processingSpinner = view.findViewById(R.id.processing_spinner);
        contentTypeList = view.findViewById(R.id.image_info_list_view);
        contentTypeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        contentTypeList.setOnItemClickListener(new ContentTypeItemClickListener(this));
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ImageDetailsLayoutListener(this, view));
        return view;
    }

    @Override
    public void contentTypesRetrieved(final MediaContentTypesResponse response) {
        if (getView() == null) {
            return;
        }
        processingSpinner.setVisibility(View.GONE);
        final List<String> displays = new ArrayList<>();
        contentTypeKeys.clear();
        for (MediaContentType contentType : response.getContentType()) {
            contentTypeKeys.add(contentType.getKey());
            displays.add(contentType.getDisplay());
        }
        contentTypeList.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.content_type_list_item, displays));
        updateSaveButtonState();
    }

    @Override
    public void contentTypesRetrievalFailed() {
        Logger.e("ImageDetailsDialogFragment", "The content types could not be retrieved");
        if (getView() != null) {
            processingSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        if (item.getItemId() != R.id.save_menu_item) {
            return false;
        }
        final String contentType = contentTypeKeys.get(contentTypeList.getCheckedItemPosition());
        final String description = titleField.getText().toString();
        // A floating dialog is dismissed; an embedded one leaves through its back stack entry.
        if (getShowsDialog()) {
            dismiss();
        } else {
            getParentFragmentManager().popBackStack();
        }
        for (ImageDetailsDialogListener listener : listeners) {
            listener.onImageInfoSelected(contentType, description);
        }
        return true;
    }

    /**
     * Save is possible once a content type is chosen.
     */
    public void updateSaveButtonState() {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(contentTypeList.getCheckedItemPosition() != ListView.INVALID_POSITION);
        }
    }
}
