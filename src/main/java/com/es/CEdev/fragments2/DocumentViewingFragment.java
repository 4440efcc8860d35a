/*
 * Displays a PDF in a reader view and lets the user share it. The PDF comes either from an
 * in-memory byte array or from a URI. The caller fills the public source fields before the view is
 * built; onCreateView replaces them from saved state when there is any, then opens the document.
 * The reader listener attaches the reader and its control bar only after a successful load, and
 * asks for a password again when the one given is wrong. Sharing first goes through a
 * storage-permission flow driven by the entitled flag, then writes the open document to a cache
 * file that onDestroy deletes.
 */
package com.es.CEdev.fragments2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.legacy.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epapyrus.plugpdf.PasswordDialog;
import com.epapyrus.plugpdf.SimpleReaderControlView;
import com.epapyrus.plugpdf.core.CoordConverter;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotToolTransform;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.es.Baker.R;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.PermissionChecker;

import java.io.File;

public class DocumentViewingFragment extends BaseFragment {
    /**
     * Raw PDF bytes, read only when loadingFromStream is true; in that case they must be non-null,
     * because their length is passed to openData.
     */
    public byte[] streamData;
    /**
     * Chooses the source: true opens streamData and false opens documentUri. It also decides
     * whether shareDocument takes the file name from documentName or from documentUri.
     */
    public boolean loadingFromStream;
    public String documentUri;
    public String documentName;
    private View rootView;
    private Bundle savedState;
    private Context context;
    private Logger logger;
    /**
     * Copied in onResume from the session manager's first-request check. The share click uses it
     * to tell the first permission request from later ones, and clears it after the first.
     */
    private boolean entitled;
    private Button shareButton;
    private SimpleReaderControlView controlView;
    private RelativeLayout viewerContainer;
    private ReaderView readerView;
    /**
     * Cache copy written by shareDocument and deleted in onDestroy; null until the first share.
     */
    private File tempFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as the context for building views and reading colors in
        // onCreateView and setupControls.
        context = getActivity();
        savedState = savedInstanceState;
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        this.logger.log("DocumentViewingFragment", 'd', "DocumentViewingFragment created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = new View(context);
            rootView = inflater.inflate(getLayoutId(), container, false);

            viewerContainer = (RelativeLayout) rootView.findViewById(R.id.rl_document_viewer_container);

            readerView = new ReaderView(context);
            // The listener must be set before openData or openUrl runs below, because load results
            // arrive only through onLoadFinish.
            readerView.setReaderListener(readerListener);

            // The control bar is inflated with no parent; it joins viewerContainer only in
            // onLoadFinish, after a successful open.
            controlView = (SimpleReaderControlView) SimpleReaderControlView.inflate(context, R.layout.simple_reader_control, null);
            shareButton = (Button) controlView.findViewById(R.id.rc_share);
            shareButton.setOnClickListener(shareClickListener);

            controlView.createUILayout(readerView);

            setupControls();
            // Saved state overrides whatever the caller put in the public fields, using the same
            // keys that onSaveInstanceState writes. Without saved state the caller's values are
            // used as they are.
            if (savedInstanceState != null) {
                documentUri = savedInstanceState.getString("documentURI", "");
                loadingFromStream = savedInstanceState.getBoolean("loadingFromStream", false);

                documentName = savedInstanceState.getString("pdfDocumentName");
                streamData = savedInstanceState.getByteArray("pdfStreamData");
            }

            controlView.setEnableHiddenTopBar(true);

            // Both opens start with an empty password; an encrypted document then comes back as
            // WRONG_PASSWD in onLoadFinish.
            if (loadingFromStream) {
                readerView.openData(streamData, streamData.length, "");
            } else {
                readerView.openUrl(documentUri,"");
            }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("documentURI", documentUri);
        outState.putBoolean("loadingFromStream", loadingFromStream);
        outState.putString("pdfDocumentName", documentName);
        outState.putByteArray("pdfStreamData", streamData);
    }

    public void goToPage(int page){
        readerView.goToPage(page);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.document_viewing_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.presentPopup(getActivity(), "document viewed");
        // Re-read on every resume, so the flag follows the stored value and not only the value set
        // by the last click.
        entitled = AppServiceLocator.getInstance().getSessionManager().isStoragePermissionFirstRequest(getActivity());
    }

    @Override
    public void onDestroy() {
        //Delete temporarily created share file
        if (tempFile != null && tempFile.exists()) {
            AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log("DocumentViewingFragment/onActivityResult", 'e', " removing pdf located at: " + tempFile.getAbsolutePath());
            tempFile.delete();
        }

        // Cleared only when a document is loaded, since the open may have failed or not finished
        // yet.
        if (readerView.getDocument() != null) {
            readerView.clear();
        }

        // Stores true through saveStoragePermissionRequested as the screen goes away.
        updateEntitlement(true);
        super.onDestroy();
    }

    private String lastPathSegment(String uri){
        String[] segments = uri.split("/");
        return segments[segments.length-1];
    }

    private void updateEntitlement(boolean state) {
        AppServiceLocator.getInstance().getSessionManager().saveStoragePermissionRequested(getActivity(), state);
    }

    /**
     * Opens this app's details page. On API 21 and up the package and uid also go in extras; on
     * API 19 the package goes only in a "package:" data URI. Other levels launch nothing, but the
     * flag is still set to true.
     */
    private void openAppSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent appSettingIntent = new Intent();
            appSettingIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            appSettingIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));

            appSettingIntent.putExtra("app_package", getActivity().getPackageName());
            appSettingIntent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
            startActivity(appSettingIntent);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent appSettingIntent = new Intent();
            appSettingIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

            appSettingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            appSettingIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            startActivity(appSettingIntent);
        }
        AppServiceLocator.getInstance().getSessionManager().saveStoragePermissionRequested(getActivity(), true);
    }
    /**
     * Takes the share name from documentName for stream sources and from the URI's last segment
     * otherwise. It writes the open document to that name in the cache folder and offers it
     * through a chooser. tempFile keeps the path for onDestroy; a later share with the same name
     * writes to the same file.
     */
    public void shareDocument(){
        String tempUri = loadingFromStream ? documentName : documentUri;

        File rootDirectory = createShareFile(nameOrDefault(lastPathSegment(tempUri)));

        tempFile = rootDirectory;
        // The file must be written before the intent is built, because the content URI below
        // points at this path.
        readerView.saveAsFile(tempFile.getAbsolutePath());


        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        // Receivers can read the content URI only through this grant, since the file sits in the
        // app's private cache.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus a fixed suffix. FileProvider.getUriForFile
        // accepts only files under the paths configured for that authority.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".com.ibm.watson.developer_cloud.android.provider.provider", tempFile));

        startActivityForResult(Intent.createChooser(shareIntent,""), 1);
    }
    /**
     * Keeps tempName when AppUtils.isPdfFile accepts it, and uses document.pdf otherwise.
     */
    private String nameOrDefault(String tempName) {
        String documentName = tempName;
        if (!AppUtils.isPdfFile(tempName)) {
            documentName = "document.pdf";
        }
        return documentName;
    }
    private File createShareFile(String documentName) {
        // Files go in <app cache>/documents/InstroList. The result of mkdirs is not
        // checked.
        File rootPath = new File(getActivity().getCacheDir().getAbsolutePath() + "/documents/" + "InstroList");
        rootPath.mkdirs();
        File rootDirectory = new File(rootPath, documentName);
        return rootDirectory;
    }

    /**
     * Receives load, gesture, search, paging and display-mode events from readerView and keeps the
     * control bar in step with them.
     */
    private ReaderListener readerListener = new ReaderListener() {
        @Override
        public void onLoadFinish(DocumentState.OPEN open) {
            // Views are added only on success, reader first and controls second, so the
            // RelativeLayout draws the control bar above the pages. Load states other than SUCCESS
            // and WRONG_PASSWD do nothing.
            if (open == DocumentState.OPEN.SUCCESS) {
                controlView.init(getActivity());
                viewerContainer.addView(readerView);
                viewerContainer.addView(controlView);

                CoordConverter.initCoordConverter(getActivity(), readerView);

                goToPage(0);


            } else if (open == DocumentState.OPEN.WRONG_PASSWD) {
                // Each wrong password reopens the same source and triggers onLoadFinish again,
                // which shows the dialog again.
                PasswordDialog dialog = new PasswordDialog(getActivity()) {
                    @Override
                    public void onInputtedPassword(String aPassword) {
                        if (loadingFromStream) {
                            readerView.openData(streamData, streamData.length, aPassword);
                        } else {
                            readerView.openUrl(documentUri, aPassword);
                        }
                    }
                };
                dialog.show();
            }
        }

        @Override
        public void onChangeZoom(double v) {

        }

        @Override
        public void onScroll(int x, int y) {

        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public void onSingleTapUp(MotionEvent motionEvent) {
            // A tap toggles the control bar unless the transform annotation tool is the active
            // tool.
            if (!(readerView.getAnnotToolType() instanceof AnnotToolTransform)) {
                controlView.toggleControlTabBar();
            }
        }

        @Override
        public void onDoubleTapUp(MotionEvent motionEvent) {

        }

        @Override
        public void onSearchFinish(boolean success) {
            // After a successful search in thumbnail mode the controls switch to horizontal mode.
            // A failed search, or any other mode, leaves them unchanged.
            if (success  == true && readerView.getPageDisplayMode() == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
                controlView.setHorizontalMode();
            }
        }

        @Override
        public void onGoToPage(int pageIndex, int pageCount) {
            controlView.updatePageNumber(pageIndex, pageCount);
        }

        @Override
        public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode pageDisplayMode, int i) {
            // Mirrors each reader display mode on the control bar; a mode not listed here leaves
            // the controls as they are.
            if (pageDisplayMode == BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL) {
                controlView.setHorizontalMode();
            } else if (pageDisplayMode == BasePlugPDFDisplay.PageDisplayMode.VERTICAL) {
                controlView.setVerticalMode();
            } else if (pageDisplayMode == BasePlugPDFDisplay.PageDisplayMode.CONTINUOS) {
                controlView.setContinuosMode();
            } else if (pageDisplayMode == BasePlugPDFDisplay.PageDisplayMode.BILATERAL_VERTICAL) {
                controlView.setBilateralVerticalMode();
            } else if (pageDisplayMode == BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL) {
                controlView.setBilateralHorizontalMode();
            } else if (pageDisplayMode == BasePlugPDFDisplay.PageDisplayMode.BILATERAL_REALISTIC) {
                controlView.setBilateralRealisticMode();
            } else if (pageDisplayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
                controlView.setThumbnailMode();
            }
        }
    };

    private void setupControls() {
        // Reaches into public fields of the control view, so it must run after the inflate in
        // onCreateView. The top bar gets the dark primary color at 70% opacity.
        controlView.rlTopBarLayout.setBackgroundColor(AppUtils.getColorCompat(context, R.color.contractor_color_primary_dark));

        controlView.show();
        controlView.rlTopBarLayout.setAlpha(0.7f);
        controlView.mPageNumberView.setTextColor(AppUtils.getColorCompat(context, R.color.contractor_text_accent));
        //Just hide these buttons.
        controlView.mPageThumbnail.setVisibility(View.GONE);
        controlView.mEditButton.setVisibility(View.GONE);

    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PermissionChecker checker = new PermissionChecker(getActivity());

            // When the system reports that a rationale is due, the permission is requested again
            // at once with request code 1, and nothing is shared on this click.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                // First-request path: the flag is cleared both in memory and in storage before
                // asking, so later clicks take the other branches.
                if (entitled) {
                    entitled = false;
                    updateEntitlement(false);
                    if (!checker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        checker.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        shareDocument();
                    }
                } else if (!entitled && !checker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Permission was denied before: offer to open the app settings
                    new MaterialDialog.Builder(getActivity())
                            .content(context.getResources().getString(R.string.permission_denied_message))
                            .positiveText(context.getResources().getString(R.string.permission_denial_setting_button))
                            .negativeText(context.getResources().getString(R.string.button_cancel))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                    openAppSettings();
                                }

                            }).show();
                } else {
                    // Reached when the flag is false and the permission is already held.
                    shareDocument();
                }
            }
        }
    };
}
