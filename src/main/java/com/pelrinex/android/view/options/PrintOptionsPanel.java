/*
 * A print-options panel binds views from an inflated layout, shows the chosen printer's
 * capabilities as tap-to-cycle color, orientation, duplex and cover-page cells, and collects the
 * selections into a PrintOptions object. Call bindViews first: every other method reads the fields
 * it fills. Then bindPrintConfig builds one map per option from the capabilities, and each click
 * steps to the next map key; buildPrintOptions turns the current icon tags back into values. A
 * layout listener measures the container and grid heights, which the expand animation and the
 * overlays use later. A second dialog uses a ViewFlipper to switch between a main page and a
 * single-choice detail list for the advanced settings.
 */
package com.pelrinex.android.view.options;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelrinex.print.R;
import com.pelrinex.print.models.PrintOptions;
import com.pelrinex.print.models.PrinterCapabilities;
import com.pelrinex.print.models.ColorMode;
import com.pelrinex.print.models.SavedPrinter;
import com.pelrinex.print.models.Sides;
import com.pelrinex.print.models.Orientation;
import com.pelrinex.print.util.SdkUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.view.custom.AutoResizeTextView;
import com.pelrinex.print.view.custom.CustomDialog;
import com.pelrinex.print.view.custom.DisabledPrintOption;
import com.pelrinex.print.view.custom.MaterialEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the click listener for every option cell and as the checked-change listener for the
 * save-as-default switch, so onClick tells sources apart by view id.
 */
public class PrintOptionsPanel implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Marker text for "no page range"; buildPrintOptions turns it into a null range, and the
     * comparisons ignore case.
     */
    private final String allPages = "All";
    private Context context;

    private PrintOptionsListener listener;

    private SavedPrinter printConfig;

    private PanelMode panelMode;

    /**
     * Both heights stay 0 until the first global layout pass runs; an expand before that animates
     * from 0 to 0.
     */
    private int containerHeight = 0;
    private int gridHeight = 0;

    private LinearLayout optionsContainer;
    private DisabledPrintOption disabledOptionsView;
    private RelativeLayout noPrinterFilterView;

    /**
     * Follows the switch through onCheckedChanged and is also seeded from the switch's initial
     * state in bindViews.
     */
    private boolean saveAsDefault = false;
    /**
     * Requested expansion state; on a layout pass it decides whether the container is shown or
     * collapsed to height 0.
     */
    private boolean expanded;

    private CustomDialog pageRangeDialog;
    private ImageView coverPageIcon;
    private TextView coverPageText;
    /**
     * Keyed by a pseudo resource name such as "R.drawable.ic_coverpage_yes"; the pair holds the
     * label string id and the include-cover-page flag.
     */
    private HashMap<String, Pair<Integer, Boolean>> coverPageOptions;
    private String pageRange = allPages;
    private TextView pagesText;
    private ImageView colorIcon;
    private TextView colorText;
    /**
     * Keyed by the icon resource name from ColorMode; the pair holds the label string id and the
     * capability value. The orientation and duplex maps use the same shape.
     */
    private HashMap<String, Pair<Integer, Integer>> colorOptions;
    private ImageView orientationIcon;
    private TextView orientationText;
    private HashMap<String, Pair<Integer, Integer>> orientationOptions;
    private ImageView printingSideIcon;
    private TextView printingSideText;
    private HashMap<String, Pair<Integer, Integer>> duplexOptions;
    private static final String defaultCopies = "1";
    /**
     * Updated by the plus and minus buttons, but buildPrintOptions reads the count from
     * copiesText, not from this field.
     */
    private String copies = defaultCopies;
    private AutoResizeTextView copiesText;
    private Button plusButton;
    private Button minusButton;
    private SwitchCompat saveAsDefaultSwitch;
    private RelativeLayout saveAsDefaultLayout;

    private ImageView advancedFinishingIcon;

    private Button instructionGotItButton;
    private LinearLayout instructionLayer;

    private GridLayout optionsGrid;

    /**
     * Created on the constructing thread, so posted callbacks run there; the panel uses it for
     * every delayed dialog, animation and instruction step.
     */
    private Handler handler;
    /**
     * When true and a listener exists, the advanced icon hands off to the listener instead of
     * opening the built-in dialog.
     */
    private boolean advancedFinishingEnabled = false;

    public PrintOptionsPanel(Context context, PrintOptionsListener listener) {
        this.context = context;
        this.listener = listener;
        this.handler = new Handler();
    }

    /**
     * Must run before any other public method. Order matters inside: the instruction views are
     * looked up before registerClickListeners, which attaches to the "Got it" button, and the
     * switch is found or rebuilt before it gets its listener.
     */
    public void bindViews(View panelView) {
        this.optionsContainer = panelView.findViewById(R.id.printingOptionsContainer);
        this.noPrinterFilterView = panelView.findViewById(R.id.no_printer_available_filter_view);
        this.optionsGrid = panelView.findViewById(R.id.printingOptionsView);

        // On Lollipop or later the inflated switch is used as it is. On older releases it is
        // replaced by a switch built from a themed context, which also sets saveAsDefault.
        if (SdkUtils.isLollipopOrLater()) {
            this.saveAsDefaultSwitch = panelView.findViewById(R.id.saveAsDefaultSwitch);
            this.saveAsDefault = saveAsDefaultSwitch.isChecked();
        }
        else {
            SwitchCompat temp = panelView.findViewById(R.id.saveAsDefaultSwitch);
            this.saveAsDefaultLayout = panelView.findViewById(R.id.printingOptionsSaveAsDefault);
            replaceSwitch(temp, saveAsDefaultLayout);
        }

        this.disabledOptionsView = panelView.findViewById(R.id.disabledPrintOptionsView);

        this.colorIcon = panelView.findViewById(R.id.colorIcon);
        this.colorText = panelView.findViewById(R.id.colorText);

        this.orientationIcon = panelView.findViewById(R.id.orientationIcon);
        this.orientationText = panelView.findViewById(R.id.orientationText);

        this.coverPageIcon = panelView.findViewById(R.id.coverPageIcon);
        this.coverPageText = panelView.findViewById(R.id.coverPageText);

        this.printingSideIcon = panelView.findViewById(R.id.printingSideIcon);
        this.printingSideText = panelView.findViewById(R.id.printingSideText);

        this.pagesText = panelView.findViewById(R.id.pagesText);

        this.copiesText = panelView.findViewById(R.id.numberOfCopiesText);

        this.minusButton = panelView.findViewById(R.id.minusButton);
        this.plusButton = panelView.findViewById(R.id.plusButton);

        this.advancedFinishingIcon = panelView.findViewById(R.id.advancedFinishingOptions);

        bindInstructionViews(panelView);

        registerClickListeners();

        // Registers a one-shot layout listener that records heights and spaces the grid cells once
        // the grid has a real width.
        layoutChildrenOnGlobalLayout();
    }

    @Override
    public void onClick(View view) {
        // Each view is matched by comparing ids, so two cells that share an id would both go to
        // the first matching branch.
        int id = view.getId();

        if (id == colorIcon.getId()) {
            cycleColor();
        } else if (id == orientationIcon.getId()) {
            cycleOrientation();
        } else if (id == coverPageIcon.getId()) {
            cycleCoverPage();
        } else if (id == printingSideIcon.getId()) {
            cycleDuplex();
        } else if (id == minusButton.getId()) {
            decrementCopies();
        } else if (id == plusButton.getId()) {
            incrementCopies();
        } else if (id == pagesText.getId()) {
            showPageRangeDialog();
        } else if (id == advancedFinishingIcon.getId()) {
            showAdvancedFinishingOptions();
        } else if (id == instructionGotItButton.getId()) {
            onInstructionGotIt();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the flag changes here; nothing is saved until a caller reads isSaveAsDefault.
        saveAsDefault = isChecked;
    }

    public boolean isSaveAsDefault() {
        return saveAsDefault;
    }

    /**
     * Reports visibility only; a collapsed container with height 0 but VISIBLE still counts as
     * visible.
     */
    public boolean isOptionsVisible() {
        return optionsContainer.getVisibility() == View.VISIBLE;
    }

    public void setAdvancedFinishingEnabled(boolean enabled) {
        this.advancedFinishingEnabled = enabled;
    }

    public PrintOptions getDefaultOptions() {
        return DefaultPrintOptions.createDefaultPrintOptions();
    }

    /**
     * When the bound printer has settings, that same object is filled and returned, so the saved
     * printer's settings change too. Each cell's value is looked up by the current icon tag, and
     * each falls back to a fixed default: one-sided, monochrome, portrait, no cover page.
     */
    public PrintOptions buildPrintOptions() {
        PrintOptions printOptions;
        if (printConfig != null && printConfig.getSettings() != null) {
            printOptions = printConfig.getSettings();
        } else {
            printOptions = new PrintOptions();
        }

        // A missing map, an empty map or a tag that is not a key all lead to the default. A null
        // tag returns null from HashMap.get and takes the same path.
        if (duplexOptions != null && duplexOptions.size() >= 1 && duplexOptions.get(printingSideIcon.getTag()) != null) {
            printOptions.setDuplexing(duplexOptions.get(printingSideIcon.getTag()).second);
        } else {
            printOptions.setDuplexing(Sides.OneSided.getValue());
        }

        if (colorOptions != null && colorOptions.size() >= 1 && colorOptions.get(colorIcon.getTag()) != null) {
            printOptions.setColor(colorOptions.get(colorIcon.getTag()).second);
        } else {
            printOptions.setColor(ColorMode.Monochrome.getValue());
        }

        if (orientationOptions != null && orientationOptions.size() >= 1 && orientationOptions.get(orientationIcon.getTag()) != null) {
            printOptions.setOrientation(orientationOptions.get(orientationIcon.getTag()).second);
        } else {
            printOptions.setOrientation(Orientation.Portrait.getValue());
        }

        if (coverPageOptions != null && coverPageOptions.size() >= 1 && coverPageOptions.get(coverPageIcon.getTag()) != null) {
            printOptions.setIncludeCoverpage(coverPageOptions.get(coverPageIcon.getTag()).second);
        } else {
            printOptions.setIncludeCoverpage(false);
        }

        // Reads the shown count, which incrementCopies and decrementCopies keep as a plain integer
        // string; text that is not a number makes parseInt throw.
        printOptions.setNumberOfCopies(Integer.parseInt(copiesText.getText().toString()));

        final String pages = pagesText.getText().toString();
        // "All" in any letter case means no range, so a null page range is stored; any other text
        // is passed on unchanged.
        printOptions.setPageRange(pages.equalsIgnoreCase(allPages) ? null : pages);

        return printOptions;
    }

    /**
     * Needs bindViews first and a config with non-null capabilities and settings. The maps are
     * rebuilt, then each cell shows the saved choice if the printer supports it. A cell with no
     * supported values loses its click listener, so it cannot be cycled.
     */
    public void bindPrintConfig(SavedPrinter printConfig) {
        this.printConfig = printConfig;
        PrinterCapabilities capabilities = printConfig.getCapabilities();

        fillColorOptions(capabilities.getColorModes());
        fillDuplexOptions(capabilities.getDuplexModes());
        fillOrientationOptions(capabilities.getOrientations());
        fillCoverPageOptions(capabilities.isCoverpageAvailable());

        PrintOptions options = printConfig.getSettings();

        final int colorVal;
        // The assignment inside the condition stores the value to show. For example, modes {2, 3}
        // with saved color 5 shows 2, the first supported mode.
        if ((colorVal = resolveValue(capabilities.getColorModes(), options.getColor())) != -1) {
            setOption(colorIcon, colorText, ColorMode.getIconResource(colorVal), ColorMode.getStringResource(colorVal));
            colorIcon.setOnClickListener(this);
        } else {
            colorIcon.setOnClickListener(null);
        }

        final int orientationVal;
        if ((orientationVal = resolveValue(capabilities.getOrientations(), options.getOrientation())) != -1) {
            setOption(orientationIcon, orientationText, Orientation.getIconResource(orientationVal), Orientation.getStringResource(orientationVal));
            orientationIcon.setOnClickListener(this);
        } else {
            orientationIcon.setOnClickListener(null);
        }

        final int sidesVal;
        if ((sidesVal = resolveValue(capabilities.getDuplexModes(), options.getDuplexing())) != -1) {
            setOption(printingSideIcon, printingSideText, Sides.getIconResource(sidesVal), Sides.getStringResource(sidesVal));
            printingSideIcon.setOnClickListener(this);
        } else {
            printingSideIcon.setOnClickListener(null);
        }

        // Cover page has no value list, only on or off, so the saved flag picks one of the two
        // fixed keys directly.
        if (capabilities.isCoverpageAvailable()) {
            setOption(coverPageIcon, coverPageText,
                    options.isIncludeCoverpage() ? "R.drawable.ic_coverpage_yes" : "R.drawable.ic_coverpage_no",
                    options.isIncludeCoverpage() ? R.string.printing_options_cover_page_on : R.string.printing_options_cover_page_off);

            coverPageIcon.setOnClickListener(this);
        } else {
            coverPageIcon.setOnClickListener(null);
        }

        copiesText.setText(options.getNumberOfCopies() + "");
        // A blank saved range counts as all pages; otherwise the saved text is shown as is.
        applyPageRange(AppUtils.isBlank(options.getPageRange()), options.getPageRange());
    }

    /**
     * Returns the selected value if the array contains it, otherwise the first entry, and -1 when
     * the array is null or empty. For example, {4, 7} with 7 gives 7, with 9 gives 4, and {} gives
     * -1.
     */
    private int resolveValue(int[] values, int selected) {
        if (values == null || values.length == 0) return -1;

        for (int i = 0; i < values.length; i++) {
            if (values[i] == selected) return selected;
        }
        return values[0];
    }

    /**
     * The tag keeps the resource name string, not the numeric id, because cycleOption and
     * buildPrintOptions use the tag as a map key.
     */
    private void setOption(ImageView iconView, TextView textView, String resourceId, int textId) {
        iconView.setImageResource(resolveDrawable(resourceId));
        iconView.setTag(resourceId);
        textView.setText(textId);
    }

    private void fillColorOptions(int[] availableOptions) {
        // With no supported modes, the color cell (grid child 0) is highlighted and the method
        // returns after clearing the map, so no earlier printer's modes remain. Orientation uses
        // child 1, cover page child 2 and duplex child 3.
        if (availableOptions == null || availableOptions.length == 0) {
            colorOptions = null;
            disabledOptionsView.highlightView(optionsContainer, optionsGrid.getChildAt(0), optionsGrid.getMeasuredHeight());
            return;
        }

        // Values that map to the same icon name are added only once, and the first one wins. The
        // other fill methods do the same.
        colorOptions = new HashMap<>();

        for (int i = 0; i < availableOptions.length; i++) {
            if (!colorOptions.keySet().contains(ColorMode.getIconResource(availableOptions[i])))
                colorOptions.put(ColorMode.getIconResource(availableOptions[i]), Pair.create(ColorMode.getStringResource(availableOptions[i]), availableOptions[i]));
        }
    }

    /**
     * Grid child 3 is the duplex cell; on empty input it is highlighted and the method returns
     * before building a map.
     */
    private void fillDuplexOptions(int[] availableOptions) {
        if (availableOptions == null || availableOptions.length == 0) {
            disabledOptionsView.highlightView(optionsContainer, optionsGrid.getChildAt(3), optionsGrid.getMeasuredHeight());
            return;
        }

        duplexOptions = new HashMap<>();
        for (int i = 0; i < availableOptions.length; i++) {
            if (!duplexOptions.keySet().contains(Sides.getIconResource(availableOptions[i])))
                duplexOptions.put(Sides.getIconResource(availableOptions[i]), Pair.create(Sides.getStringResource(availableOptions[i]), availableOptions[i]));
        }
    }

    private void fillOrientationOptions(int[] availableOptions) {
        if (availableOptions == null || availableOptions.length == 0) {
            disabledOptionsView.highlightView(optionsContainer, optionsGrid.getChildAt(1), optionsGrid.getMeasuredHeight());
            return;
        }

        orientationOptions = new HashMap<>();
        for (int i = 0; i < availableOptions.length; i++) {
            if (!orientationOptions.keySet().contains(Orientation.getIconResource(availableOptions[i])))
                orientationOptions.put(Orientation.getIconResource(availableOptions[i]), Pair.create(Orientation.getStringResource(availableOptions[i]), availableOptions[i]));
        }
    }

    private void fillCoverPageOptions(boolean isCoverpageAvailable) {
        if (!isCoverpageAvailable) {
            disabledOptionsView.highlightView(optionsContainer, optionsGrid.getChildAt(2), optionsGrid.getMeasuredHeight());
            return;
        }

        // Two fixed entries whose keys match the strings bindPrintConfig writes into the
        // cover-page tag.
        coverPageOptions = new HashMap<>();
        coverPageOptions.put("R.drawable.ic_coverpage_yes", Pair.create(R.string.printing_options_cover_page_on, true));
        coverPageOptions.put("R.drawable.ic_coverpage_no", Pair.create(R.string.printing_options_cover_page_off, false));
    }

    /**
     * Each cycle method does nothing when its map is missing or empty, so tapping an unsupported
     * cell has no effect.
     */
    private void cycleColor() {
        if (colorOptions == null || colorOptions.size() < 1) return;

        cycleOption(colorIcon, colorText, colorOptions);
    }

    private void cycleOrientation() {
        if (orientationOptions == null || orientationOptions.size() < 1) return;

        cycleOption(orientationIcon, orientationText, orientationOptions);
    }

    private void cycleCoverPage() {
        if (coverPageOptions == null || coverPageOptions.size() < 1) return;

        cycleCoverPageOption(coverPageIcon, coverPageText, coverPageOptions);
    }

    private void cycleDuplex() {
        if (duplexOptions == null || duplexOptions.size() < 1) return;

        cycleOption(printingSideIcon, printingSideText, duplexOptions);
    }

    /**
     * The count cannot drop below 1: at 1 it returns early, and 2 becomes 1.
     */
    private void decrementCopies() {
        int tempCopies = Integer.parseInt(copiesText.getText().toString());

        if (tempCopies < 2) return;

        tempCopies--;
        copies = tempCopies + "";
        copiesText.setText(copies);
    }

    /**
     * There is no upper bound; the count grows by one per tap.
     */
    private void incrementCopies() {
        int tempCopies = Integer.parseInt(copiesText.getText().toString());
        tempCopies++;
        copies = tempCopies + "";
        copiesText.setText(copies);
    }

    /**
     * Inflates a new dialog each time and keeps it in pageRangeDialog so the delayed dismiss
     * callbacks can reach it. A custom range already in use is put back into the input field, and
     * its radio button is checked.
     */
    private void showPageRangeDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.fragment_print_home_select_pages_layout, null, false);
        final MaterialEditText customPagesEditText = dialogView.findViewById(R.id.customPagesInput);
        final RadioButton customPagesRadioButton = dialogView.findViewById(R.id.customPagesRadioButton);
        final RadioButton allPagesRadioButton = dialogView.findViewById(R.id.allPagesRadioButton);

        pageRangeDialog = new CustomDialog(context)
                .setTitle(context.getString(R.string.printing_options_pages_to_print))
                .setContentView(dialogView)
                .setPositiveButton(context.getString(R.string.ok), v -> onPageRangeConfirmed(allPagesRadioButton, customPagesEditText, v))
                .setNegativeButton(context.getString(R.string.cancel), v -> onPageRangeCancelled(customPagesEditText, v));

        pageRangeDialog.show();
        // Back or outside taps go through the same keyboard-hide and delayed-dismiss path as the
        // buttons.
        pageRangeDialog.setOnCancelListener(() -> onPageRangeDismissed(customPagesEditText));

        // With the default "All", neither radio button is checked here, so the layout's own
        // default state applies.
        if (pageRange != null && !pageRange.equalsIgnoreCase(allPages)) {
            customPagesEditText.setText(pageRange);
            customPagesRadioButton.setChecked(true);
        }

        // Touching the input selects the custom radio button. Returning false lets the field still
        // handle the touch for focus and the cursor.
        customPagesEditText.setOnTouchListener((v, event) -> selectCustomRadio(customPagesRadioButton, v, event));
        customPagesRadioButton.setOnCheckedChangeListener((buttonView, isChecked)
                -> onCustomRangeFocusChanged(customPagesEditText, buttonView, isChecked));
        allPagesRadioButton.setOnCheckedChangeListener((buttonView, isChecked)
                -> onAllPagesFocusChanged(customPagesEditText, buttonView, isChecked));
    }

    /**
     * The range is applied at once; the dialog closes 400 ms later, after the keyboard hide
     * request.
     */
    private void onPageRangeConfirmed(RadioButton allPagesRadioButton, MaterialEditText customPagesEditText, View view) {
        applyPageRange(allPagesRadioButton.isChecked(), customPagesEditText.getText().toString());
        UiHelper.hideKeyboard(context, customPagesEditText);
        handler.postDelayed(this::dismissDialogAfterConfirm, 400);
    }

    private void dismissDialogAfterConfirm() {
        pageRangeDialog.dismiss();
    }

    private void onPageRangeCancelled(MaterialEditText customPagesEditText, View view) {
        UiHelper.hideKeyboard(context, customPagesEditText);
        handler.postDelayed(this::dismissDialogAfterCancel, 400);
    }

    private void dismissDialogAfterCancel() {
        pageRangeDialog.dismiss();
    }

    private void onPageRangeDismissed(MaterialEditText customPagesEditText) {
        UiHelper.hideKeyboard(context, customPagesEditText);
        handler.postDelayed(this::dismissDialogOnDismiss, 400);
    }

    private void dismissDialogOnDismiss() {
        pageRangeDialog.dismiss();
    }

    /**
     * The view and event parameters only fit the touch-listener signature and are not read.
     */
    private static boolean selectCustomRadio(RadioButton customPagesRadioButton, View v, MotionEvent event) {
        customPagesRadioButton.setChecked(true);
        return false;
    }

    private void onCustomRangeFocusChanged(MaterialEditText customPagesEditText, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            customPagesEditText.requestFocus();
            UiHelper.showKeyboard(context, customPagesEditText);
        }
    }

    private void onAllPagesFocusChanged(MaterialEditText customPagesEditText, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            customPagesEditText.clearFocus();
            UiHelper.hideKeyboard(context, customPagesEditText);
        }
    }

    /**
     * Shows the custom text only when the custom choice is active and not blank; otherwise "All".
     * For example, (false, " ") gives "All" and (false, "1-3") gives "1-3".
     */
    private void applyPageRange(boolean useAllPages, String customRange) {
        pageRange = allPages;
        if (!useAllPages && !AppUtils.isBlank(customRange)) {
            pageRange = customRange;
        }
        pagesText.setText(pageRange);
    }

    /**
     * The shown flag is stored first, then the listener hears that the panel is back in its
     * expanded state, and the overlay fades 200 ms later.
     */
    private void onInstructionGotIt() {
        InstructionLayerPreferences.markInstructionLayerShown();

        if (listener != null)
            listener.onPanelStateChanged(true);

        if (instructionLayer != null)
            handler.postDelayed(this::hideInstructionLayer, 200);
    }

    private void hideInstructionLayer() {
        setInstructionVisible(false);
    }

    /**
     * Adds a fresh listener, because the previous one removed itself after its first run.
     */
    public void refresh() {
        layoutChildrenOnGlobalLayout();
    }

    /**
     * Cells that bindPrintConfig finds unsupported later have their listeners removed again.
     */
    private void registerClickListeners() {
        colorIcon.setOnClickListener(this);
        orientationIcon.setOnClickListener(this);
        coverPageIcon.setOnClickListener(this);
        printingSideIcon.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        pagesText.setOnClickListener(this);

        saveAsDefaultSwitch.setOnCheckedChangeListener(this);
        instructionGotItButton.setOnClickListener(this);
        advancedFinishingIcon.setOnClickListener(this);
    }

    private void bindInstructionViews(View panelView) {
        this.instructionLayer = panelView.findViewById(R.id.simpleInstructionLayer);
        this.instructionGotItButton = panelView.findViewById(R.id.instructionLayerGotItButton);
    }

    /**
     * The work waits for a layout pass because measured heights and the grid width are 0 before
     * the first layout.
     */
    private void layoutChildrenOnGlobalLayout() {
        optionsGrid.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // These sizes are taken before the collapse below, so containerHeight
                        // keeps the full expanded height that setOptionsExpanded animates to.
                        containerHeight = optionsContainer.getMeasuredHeight();
                        gridHeight = optionsGrid.getMeasuredHeight();

                        // The collapsed case keeps the container in the hierarchy but at height 0.
                        if (expanded)
                            optionsContainer.setVisibility(View.VISIBLE);
                        else {
                            optionsContainer.getLayoutParams().height = 0;
                            optionsContainer.requestLayout();
                        }

                        int printOptionCount = optionsGrid.getChildCount();
                        int innerContainerWidth = optionsGrid.getWidth();
                        int paddingWidth = optionsGrid.getPaddingLeft() + optionsGrid.getPaddingRight();

                        // Spread the options evenly over three columns
                        for (int i = 0; i < printOptionCount; i++) {
                            ViewGroup printOptionLayout = (ViewGroup) optionsGrid.getChildAt(i);

                            GridLayout.LayoutParams gridParams = (GridLayout.LayoutParams) printOptionLayout.getLayoutParams();

                            // Assumes every cell has a fixed pixel width in its layout params; the
                            // spacing formula uses that width.
                            int printOptionWidth = gridParams.width;

                            int lastSpacedOptionIndex = 4;

                            int displayableOptionsInARow = 3;
                            // Example: grid width 1000, cell width 300, padding 40. The total is
                            // 940, the remainder 60, and each gap is 60 / 2 = 30.
                            int totalStuff = (printOptionWidth * displayableOptionsInARow) + paddingWidth;
                            int remaining = innerContainerWidth - totalStuff;

                            int marginBetweenOptions = remaining / (displayableOptionsInARow - 1);

                            // Cells 0, 1, 3 and 4 get the right margin. Cell 2 ends the first row
                            // of three, and cells after index 4 keep their own margins.
                            if (i != 2 && i <= lastSpacedOptionIndex) {
                                gridParams.rightMargin = marginBetweenOptions;
                                printOptionLayout.setLayoutParams(gridParams);
                            }
                        }

                        // Removing the listener makes this run once per registration; later layout
                        // passes do not re-space the cells.
                        optionsGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * Replaces the save-as-default switch with one created from a context themed with PrintingOptionsSwitchStyle.
     */
    private void replaceSwitch(SwitchCompat originalSwitch, RelativeLayout saveAsDefaultLayout) {

        // Keep layout params and text of the original switch
        ViewGroup.LayoutParams params = originalSwitch.getLayoutParams();

        // The text and checked state are read before the old switch is removed, because the new
        // switch starts empty.
        String switchText = originalSwitch.getText().toString();

        saveAsDefault = originalSwitch.isChecked();
        saveAsDefaultLayout.removeView(originalSwitch);

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.PrintingOptionsSwitchStyle);

        saveAsDefaultSwitch = new SwitchCompat(contextThemeWrapper);

        saveAsDefaultSwitch.setLayoutParams(params);

        // Index 1 puts the new switch at the old switch's child position, assuming it was the
        // second child of the layout.
        saveAsDefaultLayout.addView(saveAsDefaultSwitch, 1);

        saveAsDefaultLayout.requestLayout();
        saveAsDefaultSwitch.setText(switchText);
    }

    /**
     * Repeating the current state only updates the no-printer filter, which receives the animated
     * flag. Otherwise the height animates between 0 and containerHeight, and the instruction
     * overlay is checked 700 ms later, after the 200 ms delay plus the 200 ms animation.
     */
    public void setOptionsExpanded(boolean expanded, boolean animated) {

        if (this.expanded == expanded) {
            setNoPrinterVisible(animated);
            return;
        }

        this.expanded = expanded;

        int initialValue;
        int finalValue;
        boolean hide = false;

        // The direction comes from the container's visibility, not the expanded argument:
        // INVISIBLE grows from 0, and any other state shrinks to 0 and hides at the end.
        if (optionsContainer.getVisibility() == View.INVISIBLE) {
            finalValue = containerHeight;
            initialValue = 0;
        } else {
            finalValue = 0;
            initialValue = containerHeight;
            hide = true;
        }

        if (optionsContainer.getVisibility() == View.INVISIBLE) {
            optionsContainer.setVisibility(View.VISIBLE);
            setNoPrinterVisible(animated);
        }

        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        valueAnimator.setDuration(200);

        final boolean finalHide = hide;
        final boolean finalExpanded = expanded;
        valueAnimator.addUpdateListener(animation -> onExpandAnimationUpdate(finalHide, animation));
        valueAnimator.setStartDelay(200);
        valueAnimator.start();

        handler.postDelayed(() -> showInstructionIfNeeded(finalExpanded), 700);
    }

    /**
     * Each frame writes the height directly; only when a collapse reaches exactly 0 is the
     * container made INVISIBLE, so the next call grows it again.
     */
    private void onExpandAnimationUpdate(boolean finalHide, ValueAnimator animation) {
        Integer animatedValue = (Integer) animation.getAnimatedValue();
        optionsContainer.getLayoutParams().height = animatedValue;
        optionsContainer.requestLayout();

        if (finalHide && animatedValue == 0)
            optionsContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Shown at most until the user taps "Got it", which records the shown flag. The listener is
     * told the panel is not in its normal expanded state while the overlay covers it.
     */
    private void showInstructionIfNeeded(boolean expanded) {
        if (expanded && !InstructionLayerPreferences.isInstructionLayerShown()) {
            setInstructionVisible(true);

            if (listener != null)
                listener.onPanelStateChanged(false);
        }
    }

    private void setInstructionVisible(boolean visible) {
        UiHelper.fadeView(context, instructionLayer, visible ? View.VISIBLE : View.GONE);

        if (!visible) return;

        // The overlay takes the grid height recorded on the last layout pass so it covers only the
        // option cells.
        instructionLayer.getLayoutParams().height = gridHeight;
        instructionLayer.requestLayout();
    }

    /**
     * The visible flag alone decides the filter. True shows it at the grid height, and false
     * hides it.
     */
    private void setNoPrinterVisible(boolean visible) {
        if (visible) {
            noPrinterFilterView.setVisibility(View.VISIBLE);
            noPrinterFilterView.getLayoutParams().height = gridHeight;
            noPrinterFilterView.requestLayout();
        } else {
            noPrinterFilterView.setVisibility(View.GONE);
        }
    }

    /**
     * Key order comes from the HashMap's iteration order, not from the capability order. The
     * current tag's drawable is found and the next key shown, wrapping at the end. For example,
     * keys [a, b, c] with c shown moves to a.
     */
    private void cycleOption(ImageView imageView, TextView textView, HashMap<String, Pair<Integer, Integer>> optionsMap) {
        int initialDrawableId = resolveDrawable((String) imageView.getTag());

        ArrayList<String> keys = new ArrayList<>(optionsMap.keySet());

        for (int i = 0; i < keys.size(); i++) {
            if (initialDrawableId == resolveDrawable(keys.get(i))) {
                // The last index wraps to 0, so with a single key the same option is shown again.
                String nextKey = keys.get(i == keys.size() - 1 ? 0 : i + 1);
                Pair<Integer, Integer> nextValue = optionsMap.get(nextKey);

                imageView.setImageResource(resolveDrawable(nextKey));
                imageView.setTag(nextKey);
                textView.setText(nextValue.first);
            }
        }
    }

    /**
     * Same stepping as cycleOption for the two cover-page keys; with both present, each tap flips
     * between them.
     */
    private void cycleCoverPageOption(ImageView imageView, TextView textView, HashMap<String, Pair<Integer, Boolean>> optionsMap) {
        int initialDrawableId = resolveDrawable((String) imageView.getTag());

        ArrayList<String> keys = new ArrayList<>(optionsMap.keySet());

        for (int i = 0; i < keys.size(); i++) {
            if (initialDrawableId == resolveDrawable(keys.get(i))) {
                Pair<Integer, Boolean> nextValue;
                String nextKey = keys.get(i == keys.size() - 1 ? 0 : i + 1);
                nextValue = optionsMap.get(nextKey);
                imageView.setImageResource(resolveDrawable(nextKey));
                imageView.setTag(nextKey);
                textView.setText(nextValue.first);
            }
        }
    }

    /**
     * Takes the third dot-separated part of the tag. "R.drawable.ic_coverpage_yes" gives
     * "ic_coverpage_yes", which is then looked up as a drawable in the app package. A tag with
     * fewer than three parts throws.
     */
    private int resolveDrawable(String tag) {
        String resourceName = tag.split("\\.")[2];
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * onPanelStateChanged(false) is sent while the instruction overlay is up, and true after it is
     * dismissed.
     */
    public interface PrintOptionsListener {
        void onAdvancedRequested();

        void onPanelStateChanged(boolean expanded);
    }

    /**
     * Without delegation, opens a dialog with a main page of six settings and a detail list page,
     * which share one adapter. The dialog reads and writes printConfig, so bindPrintConfig must
     * have run.
     */
    private void showAdvancedFinishingOptions() {

        if (advancedFinishingEnabled && listener != null) {
            listener.onAdvancedRequested();
            return;
        }

        //region initialization

        String title = context.getString(R.string.title_advanced_finishing_options);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.advanced_finishing_options_layout, null, false);

        final ViewFlipper dialogContainer = dialogView.findViewById(R.id.mainContainer);

        LinearLayout pageSizeLayout = dialogView.findViewById(R.id.pageSize);
        TextView pageSizeText = dialogView.findViewById(R.id.pageSizeText);
        LinearLayout pagesPerSheetLayout = dialogView.findViewById(R.id.pagesPerSheet);
        TextView pagesPerSheetText = dialogView.findViewById(R.id.pagesPerSheetText);
        LinearLayout inputBinLayout = dialogView.findViewById(R.id.inputBin);
        TextView inputBinText = dialogView.findViewById(R.id.inputBinText);
        LinearLayout pageOrderLayout = dialogView.findViewById(R.id.pageOrder);
        TextView pageOrderText = dialogView.findViewById(R.id.pageOrderText);
        LinearLayout collationLayout = dialogView.findViewById(R.id.collation);
        TextView collationText = dialogView.findViewById(R.id.collationText);
        LinearLayout pageResolutionLayout = dialogView.findViewById(R.id.pageResolution);
        TextView pageResolutionText = dialogView.findViewById(R.id.pageResolutionText);

        final ListView detailListView = dialogView.findViewById(R.id.detailListView);

        // One adapter serves every detail type; showDetailList swaps its items and its DetailType
        // before each flip.
        final SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, null);

        detailListView.setAdapter(adapter);
        //endregion

        //region ListView.SelectionList

        //options the printer does not support are greyed out
        //PagesPerSheet
        final int[] pagesPerSheetOptions = printConfig.getCapabilities().getPagesPerSheet();
        // A setting the printer does not offer is greyed out and gets no click listener, so it
        // cannot open a list. The same rule holds for the five map-based settings below.
        if (pagesPerSheetOptions == null || pagesPerSheetOptions.length == 0) {
            pagesPerSheetText.setTextColor(Color.GRAY);
        } else {
            pagesPerSheetLayout.setOnClickListener(view -> openPagesPerSheetList(dialogContainer, adapter, pagesPerSheetOptions, view));
        }

        //PageSize
        final Map<String, String> pageSizeOptions = printConfig.getCapabilities().getPageSizeValues();
        if (pageSizeOptions == null || pageSizeOptions.isEmpty()) {
            pageSizeText.setTextColor(Color.GRAY);
        } else {
            pageSizeLayout.setOnClickListener(view -> openPageSizeList(dialogContainer, adapter, pageSizeOptions, view));
        }

        //InputBin
        final Map<String, String> inputBinOptions = printConfig.getCapabilities().getInputBinValues();
        if (inputBinOptions == null || inputBinOptions.isEmpty()) {
            inputBinText.setTextColor(Color.GRAY);
        } else {
            inputBinLayout.setOnClickListener(view -> openInputBinList(dialogContainer, adapter, inputBinOptions, view));
        }

        //Page order
        final Map<String, String> pageOrderOptions = printConfig.getCapabilities().getPageOrderValues();
        if (pageOrderOptions == null || pageOrderOptions.isEmpty()) {
            pageOrderText.setTextColor(Color.GRAY);
        } else {
            pageOrderLayout.setOnClickListener(view -> openPageOrderList(dialogContainer, adapter, pageOrderOptions, view));
        }

        //Collation
        final Map<String, String> collationOptions = printConfig.getCapabilities().getCollationValues();
        if (collationOptions == null || collationOptions.isEmpty()) {
            collationText.setTextColor(Color.GRAY);
        } else {
            collationLayout.setOnClickListener(view -> openCollationList(dialogContainer, adapter, collationOptions, view));
        }

        //Page resolution
        final Map<String, String> pageResolutionOptions = printConfig.getCapabilities().getPageResolutionValues();
        if (pageResolutionOptions == null || pageResolutionOptions.isEmpty()) {
            pageResolutionText.setTextColor(Color.GRAY);
        } else {
            pageResolutionLayout.setOnClickListener(view -> openPageResolutionList(dialogContainer, adapter, pageResolutionOptions, view));
        }

        //endregion

        //region dialog setup

        panelMode = PanelMode.MAIN;
        // panelMode is set to MAIN just before this, because a new dialog starts on the main page
        // whatever state an earlier dialog left behind.
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(title);
        dialog.setContentView(dialogView);
        // One button does two jobs: on a detail page it applies the choice and flips back, and on
        // the main page it closes the dialog.
        dialog.setPositiveButton(R.string.ok, view -> onDetailConfirmed(adapter, dialogContainer, dialog, view));
        dialog.setNegativeButton(R.string.cancel, view -> dismissAdvancedDialog(dialog, view));
        // Cancelling dismisses without applying any detail selection shown at that moment.
        dialog.setOnCancelListener(dialog::dismiss);

        dialog.show();

        //endregion
    }

    /**
     * Tracks which ViewFlipper page the advanced dialog shows, so the OK button can tell a detail
     * page from the main page.
     */
    public enum PanelMode {
        MAIN,
        DETAIL
    }

    /**
     * Stored on the adapter through setSelectionListener so onDetailConfirmed knows which setting
     * the chosen row belongs to.
     */
    public enum DetailType {
        PAGE_SIZE,
        PAGES_PER_SHEET,
        INPUT_BIN,
        PAGE_ORDER,
        COLLATION,
        PAGE_RESOLUTION
    }

    /**
     * The list shows the raw numbers as text, so a confirmed row parses straight back to an int.
     */
    private void openPagesPerSheetList(ViewFlipper dialogContainer, SingleChoiceAdapter adapter, int[] pagesPerSheetOptions, View v) {
        List<String> data = toStringList(pagesPerSheetOptions);
        showDetailList(dialogContainer, adapter, data, DetailType.PAGES_PER_SHEET);
    }

    /**
     * Only the display names are listed; applyDetailSelection maps the chosen name back to its
     * key.
     */
    private void openPageSizeList(ViewFlipper dialogContainer, SingleChoiceAdapter adapter, Map<String, String> pageSizeOptions, View v) {
        ArrayList<String> pageSizeNames = new ArrayList<>(pageSizeOptions.values());
        showDetailList(dialogContainer, adapter, pageSizeNames, DetailType.PAGE_SIZE);
    }

    private void openInputBinList(ViewFlipper dialogContainer, SingleChoiceAdapter adapter, Map<String, String> inputBinOptions, View v) {
        ArrayList<String> inputBinNames = new ArrayList<>(inputBinOptions.values());
        showDetailList(dialogContainer, adapter, inputBinNames, DetailType.INPUT_BIN);
    }

    private void openPageOrderList(ViewFlipper dialogContainer, SingleChoiceAdapter adapter, Map<String, String> pageOrderOptions, View v) {
        ArrayList<String> pageOrderNames = new ArrayList<>(pageOrderOptions.values());
        showDetailList(dialogContainer, adapter, pageOrderNames, DetailType.PAGE_ORDER);
    }

    private void openCollationList(ViewFlipper dialogContainer, SingleChoiceAdapter adapter, Map<String, String> collationOptions, View v) {
        ArrayList<String> collationNames = new ArrayList<>(collationOptions.values());
        showDetailList(dialogContainer, adapter, collationNames, DetailType.COLLATION);
    }

    private void openPageResolutionList(ViewFlipper dialogContainer, SingleChoiceAdapter adapter, Map<String, String> pageResolutionOptions, View v) {
        ArrayList<String> pageResolutionNames = new ArrayList<>(pageResolutionOptions.values());
        showDetailList(dialogContainer, adapter, pageResolutionNames, DetailType.PAGE_RESOLUTION);
    }

    /**
     * Pages per sheet is parsed from the row text itself. The other types go through a reverse
     * lookup from display name to numeric key.
     */
    private void onDetailConfirmed(final SingleChoiceAdapter adapter, final ViewFlipper dialogContainer, CustomDialog dialog, View v) {
        if (panelMode == PanelMode.DETAIL) {
            String selectedValue = adapter.getSelectedItem();
            DetailType detailType = adapter.getSelectionListener();

            if (detailType == DetailType.PAGES_PER_SHEET) {
                printConfig.getSettings().setPagesPerSheet(Integer.parseInt(selectedValue));
            } else {
                applyDetailSelection(detailType, selectedValue);
            }
            scheduleMainTransition(dialogContainer);
        } else {
            dialog.dismiss();
        }
    }

    private static void dismissAdvancedDialog(CustomDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Example: {1, 2, 4} becomes ["1", "2", "4"].
     */
    private List<String> toStringList(int[] values) {
        List<String> intValues = new ArrayList<>();
        for (int value : values) intValues.add(Integer.toString(value));
        return intValues;
    }

    /**
     * Each branch finds the key for the chosen display name and stores it as an int. An unknown
     * name or null selection leaves the setting unchanged, and a key that is not numeric makes
     * parseInt throw.
     */
    private void applyDetailSelection(DetailType selectionListener, String selectedValue) {
        if (selectionListener == DetailType.PAGE_SIZE) {
            String pageSizeKey = findKeyByValue(printConfig.getCapabilities().getPageSizeValues(), selectedValue);
            if (pageSizeKey == null) return;
            int pageSize = Integer.parseInt(pageSizeKey);
            printConfig.getSettings().setPageSize(pageSize);
        } else if (selectionListener == DetailType.INPUT_BIN) {
            String inputBinKey = findKeyByValue(printConfig.getCapabilities().getInputBinValues(), selectedValue);
            if (inputBinKey == null) return;
            int inputBin = Integer.parseInt(inputBinKey);
            printConfig.getSettings().setInputBin(inputBin);
        } else if (selectionListener == DetailType.PAGE_ORDER) {
            String pageOrderKey = findKeyByValue(printConfig.getCapabilities().getPageOrderValues(), selectedValue);
            if (pageOrderKey == null) return;
            int pageOrder = Integer.parseInt(pageOrderKey);
            printConfig.getSettings().setPageOrder(pageOrder);
        } else if (selectionListener == DetailType.COLLATION) {
            String collationKey = findKeyByValue(printConfig.getCapabilities().getCollationValues(), selectedValue);
            if (collationKey == null) return;
            int collation = Integer.parseInt(collationKey);
            printConfig.getSettings().setCollation(collation);
        } else if (selectionListener == DetailType.PAGE_RESOLUTION) {
            String pageResolutionKey = findKeyByValue(printConfig.getCapabilities().getPageResolutionValues(), selectedValue);
            if (pageResolutionKey == null) return;
            int pageResolution = Integer.parseInt(pageResolutionKey);
            printConfig.getSettings().setPageResolution(pageResolution);
        }
    }

    /**
     * The flip is posted 200 ms later, while the adapter and mode change at once, so a tap on OK
     * during the delay already counts as a detail confirmation.
     */
    private void showDetailList(ViewFlipper dialogContainer, SingleChoiceAdapter adapter, List<String> data, DetailType selectionListener) {
        handler.postDelayed(() -> animateToDetail(dialogContainer), 200);
        adapter.setSelectionListener(selectionListener);
        adapter.setItems(data, getCurrentDetailValue(selectionListener));
        panelMode = PanelMode.DETAIL;
    }

    private void animateToDetail(ViewFlipper dialogContainer) {
        dialogContainer.setInAnimation(context, R.anim.slide_in_right);
        dialogContainer.setOutAnimation(context, R.anim.slide_out_left);
        dialogContainer.showNext();
    }

    /**
     * Turns the current setting into its display name by looking up the stringified number; a
     * value missing from the map gives null.
     */
    private String getCurrentDetailValue(DetailType selectionListener) {
        if (selectionListener == DetailType.PAGE_SIZE) {
            return printConfig.getCapabilities().getPageSizeValues().get(Integer.toString(printConfig.getSettings().getPageSize()));
        } else if (selectionListener == DetailType.INPUT_BIN) {
            return printConfig.getCapabilities().getInputBinValues().get(Integer.toString(printConfig.getSettings().getInputBin()));
        } else if (selectionListener == DetailType.PAGE_ORDER) {
            return printConfig.getCapabilities().getPageOrderValues().get(Integer.toString(printConfig.getSettings().getPageOrder()));
        } else if (selectionListener == DetailType.COLLATION) {
            return printConfig.getCapabilities().getCollationValues().get(Integer.toString(printConfig.getSettings().getCollation()));
        } else if (selectionListener == DetailType.PAGE_RESOLUTION) {
            return printConfig.getCapabilities().getPageResolutionValues().get(Integer.toString(printConfig.getSettings().getPageResolution()));
        } else if (selectionListener == DetailType.PAGES_PER_SHEET) {
            return Integer.toString(printConfig.getSettings().getPagesPerSheet());
        }

        // Only reached for a null type, since every DetailType has a branch above.
        return null;
    }

    /**
     * Mode returns to MAIN at once; the slide back runs 200 ms later.
     */
    private void scheduleMainTransition(ViewFlipper dialogContainer) {
        handler.postDelayed(() -> animateToMain(dialogContainer), 200);
        panelMode = PanelMode.MAIN;
    }

    private void animateToMain(ViewFlipper dialogContainer) {
        dialogContainer.setInAnimation(context, R.anim.slide_in_left);
        dialogContainer.setOutAnimation(context, R.anim.slide_out_right);
        dialogContainer.showPrevious();
    }

    /**
     * Returns the first key whose value equals the given one in the map's iteration order, or null
     * when there is no match or either argument is null.
     */
    private String findKeyByValue(Map<String, String> options, String value) {
        if (options == null || value == null) return null;

        for (Map.Entry<String, String> entry : options.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }
}
