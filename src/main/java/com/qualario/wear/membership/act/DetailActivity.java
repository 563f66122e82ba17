/*
 * Shows a single card as a form with a barcode preview, in one of three modes read from the
 * "reqCode" intent extra: 0 creates a new card, 1 shows a stored card read-only and 2 edits it.
 * onCreate wires the views and copies the incoming card, init fills the form and installs the
 * spinner listeners, and initView locks or unlocks the inputs for the current mode. The options
 * menu is rebuilt for each mode and leads to saveCard, changeEditMode or deleteCard. Save and
 * delete write through DBCardHelper and return a result to the caller before finishing. In edit
 * mode, Back returns to view mode and rolls back unsaved changes.
 */
package com.qualario.wear.membership.act;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.qualario.wear.membership.R;
import com.qualario.wear.membership.data.Card;
import com.qualario.wear.membership.db.DBCardHelper;
import com.qualario.wear.membership.utils.Utils;

public class DetailActivity extends Activity {
    public static final String MODE_KEY = "mode_key";

    protected static final String TAG = "DetailActivity";

    private EditText mTitleTxt;
    private EditText mContentTxt;
    private ImageView mBarCodeImg;
    private Spinner mFormatSpinner;
    private TextView mDescTxt;
    private Spinner mColorSpinner;
    private View mColorView;

    private String[] mFormatNames;
    private String[] mFormatDescs;
    /**
     * Palette offered by the color spinner. A card stores its color as the int value, which is
     * mapped back to an index in this array, and index 0 is the color a new card starts with.
     */
    private Integer[] mColors = {
            0xFFFFFFFF,
            0xFF16A085, 0xFF2ECC71, 0xFF3498DB, 0xFF9B59B6,
            0xFF34495E, 0xFFF1C40F, 0xFFE67E22, 0xFFE74C3C, 0xFFBDC3C7,
            0xFF7F8C8D
    };

    // 0: new, 1: view, 2: edit
    private int mMode;
    /**
     * mCard is the card being shown and edited. mOriginalCard is a separate copy taken in
     * onCreate, so that leaving edit mode can restore the values as they were received.
     */
    private Card mCard;
    private Card mOriginalCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        mTitleTxt = (EditText) findViewById(R.id.titleTxt);
        mContentTxt = (EditText) findViewById(R.id.contentTxt);
        mBarCodeImg = (ImageView) findViewById(R.id.barcodeImage);

        mFormatNames = getResources().getStringArray(R.array.format_name_array);
        mFormatSpinner = (Spinner) findViewById(R.id.formatSpinner);
        ArrayAdapter<CharSequence> formatAdapter = ArrayAdapter.createFromResource(this,
                R.array.format_name_array, android.R.layout.simple_spinner_item);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFormatSpinner.setAdapter(formatAdapter);

        mDescTxt = (TextView) findViewById(R.id.descTxt);
        mFormatDescs = getResources().getStringArray(R.array.format_desc_array);

        mColorSpinner = (Spinner) findViewById(R.id.colorSpinner);
        ColorSpinerAdapter colorAdapter = new ColorSpinerAdapter(this,
                android.R.layout.simple_spinner_item,
                mColors);
        colorAdapter.setDropDownViewResource(R.layout.item_spinner_color_down);
        mColorSpinner.setAdapter(colorAdapter);

        mColorView = findViewById(R.id.colorView);

        // A missing extra yields 0, so the screen opens in new-card mode. In modes 1 and 2, init
        // reads mCard immediately, so the caller must pass "key_card_data" for those modes.
        mMode = getIntent().getIntExtra("reqCode", 0);
        mCard = (Card) getIntent().getSerializableExtra("key_card_data");

        // clone object
        if (mCard != null) {
            // The card is copied rather than shared, so that the edits changeViewMode applies to
            // mCard do not also change the snapshot it is compared against.
            mOriginalCard = new Card(mCard);
        } else {
            mOriginalCard = null;
        }

        init();
    }

    private void init() {
        initView();

        // For a new card the fields start empty, and the card gets defaults that match position 0
        // of both the format spinner and the color spinner.
        if (mMode == 0) {
            mCard = new Card();
            mCard.setBookmark(0);
            mCard.setType(0);
            mCard.setFormat(mFormatNames[0]);
            mCard.setColor(mColors[0]);
        } else {
            Log.d(TAG, mCard.toString());

            mTitleTxt.setText(mCard.getTitle());
            mContentTxt.setText(mCard.getContent());
            // getPositionFormat and getPositionColor fall back to position 0 when the stored value
            // is not in their arrays, so an unknown format is shown as the first format name.
            mFormatSpinner.setSelection(getPositionFormat(mCard.getFormat()));
            mColorSpinner.setSelection(getPositionColor(mCard.getColor()));
            mColorView.setBackgroundColor(mCard.getColor());

            // The call is delayed by 100 ms so the ImageView has been laid out first;
            // generateBarCode uses its width, which is 0 before layout.
            mBarCodeImg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    generateBarCode();
                }
            }, 100);
        }

        // Besides the user's choices, this also fires after the adapter is set or setSelection is
        // called, so the description text follows the restored format too.
        mFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mDescTxt.setText(mFormatDescs[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mColorView.setBackgroundColor(mColors[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Runs on first setup and on every mode switch. It first locks all inputs and hides the button
     * bar, then unlocks them only in modes 0 and 2, so returning to view mode leaves the form
     * read-only again.
     */
    private void initView() {
        View btnLayout = findViewById(R.id.oneBtnLayout);
        btnLayout.setVisibility(View.GONE);

        setUseableEditText(mTitleTxt, false);
        setUseableEditText(mContentTxt, false);
        mFormatSpinner.setEnabled(false);
        mColorSpinner.setEnabled(false);

        ActionBar actionBar = getActionBar();

        switch (mMode) {
            case 1: // 보기
                actionBar.setTitle(R.string.title_view);
                break;

            case 0: // 새로 만들기
            case 2: // 편집
                if (mMode == 0) {
                    actionBar.setTitle(R.string.title_new);
                } else if (mMode == 2) {
                    actionBar.setTitle(R.string.title_edit);
                }

                setUseableEditText(mTitleTxt, true);
                setUseableEditText(mContentTxt, true);
                mFormatSpinner.setEnabled(true);
                mColorSpinner.setEnabled(true);
                btnLayout.setVisibility(View.VISIBLE);

                // Calling initView again replaces this listener rather than adding a second one,
                // because a View holds a single click listener.
                Button genBtn = (Button) findViewById(R.id.oneBtn);
                genBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        generateBarCode();
                    }
                });

                break;
        }
    }

    /**
     * All four flags are toggled together, so a locked field neither reacts to taps nor gains
     * focus, and unlocking restores both.
     */
    private void setUseableEditText(EditText et, boolean useable) {
        et.setClickable(useable);
        et.setEnabled(useable);
        et.setFocusable(useable);
        et.setFocusableInTouchMode(useable);
    }

    /**
     * Linear search that returns the first index whose name equals format, or 0 when none does.
     * format must not be null, because equals is called on it.
     */
    private int getPositionFormat(String format) {
        int position = 0;
        for (int i = 0; i < mFormatNames.length; i++) {
            if (format.equals(mFormatNames[i])) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Same search over the palette by int value. For example, a stored color equal to mColors[3]
     * gives position 3, and a color outside the palette gives 0.
     */
    private int getPositionColor(int color) {
        int position = 0;
        for (int i = 0; i < mColors.length; i++) {
            if (color == mColors[i]) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * create barcode
     */
    private boolean generateBarCode() {
        // Renders the content text as a barcode in the spinner's selected format, at the
        // ImageView's current width and a fixed 320 px height, and reports whether a bitmap was
        // produced. Empty content and a failed encoding both shake the content field and show the
        // same message.
        boolean generated = false;
        String contentStr = mContentTxt.getEditableText().toString();
        String format = mFormatSpinner.getSelectedItem().toString();

        if (!("").equals(contentStr) && contentStr != null) {
            Bitmap bm = null;
            int w = mBarCodeImg.getWidth();
            int h = 320; // ImageView의 레이아웃 높이와 일치하도록 한다.
            try {
                // A null return and a WriterException both leave bm null and fall through to the
                // error feedback below. In either case the previous image stays in place.
                bm = Utils.encodeAsBitmap(contentStr, format, w, h);
                if (bm != null) {
                    mBarCodeImg.setImageBitmap(bm);
                }
            } catch (WriterException e) {
                e.printStackTrace();
            }
            if (bm == null) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                mContentTxt.startAnimation(shake);
                Toast.makeText(this, R.string.msg_check_content, Toast.LENGTH_LONG).show();
            } else {
                generated = true;
            }
        } else {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            mContentTxt.startAnimation(shake);
            Toast.makeText(this, R.string.msg_check_content, Toast.LENGTH_LONG).show();
        }
        return generated;
    }

    /**
     * 카드를 저장한다.
     */
    private void saveCard() {
        String title = mTitleTxt.getEditableText().toString();
        // Format and color are read by spinner position from the same arrays that back the two
        // adapters, so these indexes stay in range.
        String format = mFormatNames[mFormatSpinner.getSelectedItemPosition()];
        String content = mContentTxt.getEditableText().toString();
        int color = mColors[mColorSpinner.getSelectedItemPosition()];

        // A title is required. Without one nothing is saved and the activity stays open.
        if (("").equals(title) || title == null) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            mTitleTxt.startAnimation(shake);
            Toast.makeText(this, R.string.msg_check_title, Toast.LENGTH_LONG).show();
        } else {
            // Saving also requires a barcode to render from the current content and format, so
            // invalid content blocks the save with generateBarCode's own error feedback.
            if (generateBarCode()) {
                mCard.setTitle(title);
                mCard.setFormat(format);
                mCard.setContent(content);
                mCard.setColor(color);
                mCard.setBookmark(0);
                // Every save, new or update, overwrites the created value with the current epoch
                // milliseconds as a string and resets the bookmark to 0.
                mCard.setCreated("" + System.currentTimeMillis());

                DBCardHelper db = new DBCardHelper(this);

                // A new card returns only RESULT_OK. An update also returns the changed card under
                // "key_card_data" with reqCode 2, so the caller can refresh its copy.
                if (mMode == 0) { // 새로운 카드
                    db.addCard(mCard);
                    setResult(RESULT_OK);
                } else if (mMode == 2) { // 업데이트
                    int result = db.updateCard(mCard);
                    Log.d(TAG, "result : " + result);
                    Intent data = new Intent();
                    data.putExtra("reqCode", 2);
                    data.putExtra("key_card_data", mCard);
                    setResult(RESULT_OK, data);
                }

                // Reached only when both the title check and the barcode check pass; on either
                // failure the screen stays open for correction.
                finish();
            }
        }
    }

    private void deleteCard() {
        // Deletion needs explicit confirmation. The dialog is not cancelable, so only its two
        // buttons close it, and "no" simply dismisses it.
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm
                .setTitle(mCard.getTitle())
                .setIcon(R.drawable.alerts_and_states_warning)
                .setMessage(R.string.msg_confrim_delete)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitDeleteCard();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    /**
     * Removes the card from the database and returns reqCode 3 with only the card's id, since the
     * caller has no remaining card to update.
     */
    private void submitDeleteCard() {
        // delet db
        DBCardHelper db = new DBCardHelper(this);
        db.deleteCard(mCard);

        Intent data = new Intent();
        data.putExtra("reqCode", 3);
        data.putExtra("key_card_id", mCard.getId());
        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu build the edit menu, and initView unlocks
     * the form. The field values stay as shown.
     */
    private void changeEditMode() {
        mMode = 2;
        invalidateOptionsMenu();
        initView();
    }

    /**
     * Copies the form values into mCard and compares the result with mOriginalCard. If Card.equals
     * reports them equal, only the lock state is reset. Otherwise mCard is replaced by a fresh
     * copy of the original, and init refills every field and redraws the barcode, which discards
     * the unsaved edits.
     */
    private void changeViewMode() {
        String title = mTitleTxt.getEditableText().toString();
        String format = mFormatNames[mFormatSpinner.getSelectedItemPosition()];
        String content = mContentTxt.getEditableText().toString();
        int color = mColors[mColorSpinner.getSelectedItemPosition()];

        mCard.setTitle(title);
        mCard.setFormat(format);
        mCard.setContent(content);
        mCard.setColor(color);
        mCard.setBookmark(0);
        mCard.setCreated("" + System.currentTimeMillis());

        mMode = 1;
        invalidateOptionsMenu();

        if (mCard.equals(mOriginalCard)) {
            initView();
        } else {
            mCard = new Card(mOriginalCard);
            init();
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, Back returns to view mode through changeViewMode instead of closing the
        // screen. In new and view modes it closes as usual.
        if (mMode == 2) {
            changeViewMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first because the same Menu object is reused across
        // invalidateOptionsMenu calls; without clearing, each mode switch would add another set of
        // items.
        menu.clear();
        switch (mMode) {
            case 0:
                new MenuInflater(this).inflate(R.menu.mode_new, menu);
                break;

            case 1:
                new MenuInflater(this).inflate(R.menu.mode_view, menu);
                break;

            case 2:
                new MenuInflater(this).inflate(R.menu.mode_edit, menu);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Save and delete may finish the activity, while edit only switches the mode.
        switch (item.getItemId()) {
            case R.id.action_save:
                saveCard();
                break;

            case R.id.action_edit:
                changeEditMode();
                break;

            case R.id.action_delete:
                deleteCard();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Adapter for the color spinner. Both the closed spinner and its drop-down rows show a swatch
     * filled with mColors[position] rather than text.
     */
    public class ColorSpinerAdapter extends ArrayAdapter<Integer> {
        public ColorSpinerAdapter(Context context, int textViewResourceId, Integer[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call instead of reusing convertView.
            View row = getLayoutInflater().inflate(
                    R.layout.item_spinner_color_down,
                    parent,
                    false);
            View colorView = row.findViewById(R.id.colorView);
            colorView.setBackgroundColor(mColors[position]);
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(
                    android.R.layout.simple_spinner_item,
                    parent,
                    false);

            TextView colorView = (TextView) row.findViewById(android.R.id.text1);
            colorView.setBackgroundColor(mColors[position]);
            return colorView;
        }
    }

}
