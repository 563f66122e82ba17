/*
 * Supplies a watch grid pager with one single-column row per card in GlobalData.cards, each page a
 * CodeFmt fragment showing the card's color, title, content and code image. Fragments add
 * themselves to a static list when their view is created and leave it when the view is destroyed,
 * so getCodeFmt can find the live fragment for a row. Loaded bitmaps are kept per row in a second
 * static list, so a page rebuilt later shows its image straight away instead of a progress bar.
 * setCodeImg uses the inflated view, so it may only be called after onCreateView has run for that
 * fragment.
 */
package com.qualario.wear.membership;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.wear.membership.data.Card;
import com.qualario.wear.membership.data.GlobalData;

import java.util.ArrayList;

public class CodePagerAdapter extends FragmentGridPagerAdapter {
    private static final String TAG= CodePagerAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Static so every CodeFmt can reach it; indexed by row, with null meaning no image yet. Each
     * new adapter replaces the list, dropping the images cached for an earlier card list.
     */
    private static ArrayList<Bitmap> mCodeBitmaps;
    /**
     * Fragments whose view currently exists, in the order the views were created.
     */
    private static ArrayList<CodeFmt> mFmts;

    public CodePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        mFmts=new ArrayList<CodeFmt>();
        mCodeBitmaps=new ArrayList<Bitmap>();
        // One slot per card, with null meaning "not loaded yet". A card added after construction
        // gets its slot when its image is set.
        for(int i = 0; i< GlobalData.cards.size(); i++){
            mCodeBitmaps.add(null);
        }
    }

    /**
     * Linear search that returns the first live fragment for the row, or null when that row's view
     * has not been created yet or has been destroyed.
     */
    public CodeFmt getCodeFmt(int row){
        CodeFmt fmt;
        for(int i = 0; i< mFmts.size(); i++){
            fmt=mFmts.get(i);
            if(fmt.getRow()==row){
                return fmt;
            }
        }
        return null;
    }

    @Override
    public Fragment getFragment(int row, int col) {
        // row indexes GlobalData.cards directly, so the list must not shrink while this adapter is
        // in use.
        CodeFmt fmt=new CodeFmt();
        fmt.initFmt(GlobalData.cards.get(row),row,col);
        return fmt;
    }

    @Override
    public int getRowCount() {
        return GlobalData.cards.size();
    }

    @Override
    public int getColumnCount(int row) {
        return 1;
    }

    public static class CodeFmt extends Fragment {
        private Card mCard;
        private int mRow;
        private int mCol;
        private ViewGroup mView;

        public void initFmt(Card card,int row, int col){
            mCard = card;
            mRow = row;
            mCol = col;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Registering here rather than in getFragment means getCodeFmt only returns fragments
            // that have a view for setCodeImg to update.
            mFmts.add(this);
            Log.d(TAG,"onCreateView mFmts.size() : "+mFmts.size());

            if(GlobalData.isRound) {
                mView = (ViewGroup) inflater.inflate(R.layout.round_fmt_code, container, false);
            }else{
                mView = (ViewGroup) inflater.inflate(R.layout.rect_fmt_code, container, false);
            }

            if(mCard!=null) {

                int color=mCard.getColor();

                View colorView=mView.findViewById(R.id.colorView);
                // A white card is shown in the default color resource and the title keeps its
                // layout color.
                if(color!=Color.WHITE) {
                    colorView.setBackgroundColor(color);
                }else{
                    colorView.setBackgroundColor(getResources().getColor(R.color.defaultColor));
                }

                TextView titleTxt = (TextView) mView.findViewById(R.id.titleTxt);
                if(color!=Color.WHITE) {
                    titleTxt.setTextColor(Color.WHITE);
                }
                TextView contentTxt=(TextView)mView.findViewById(R.id.contentTxt);

                titleTxt.setText(mCard.getTitle());
                contentTxt.setText(mCard.getContent());


                // An image cached for this row by an earlier setCodeImg hides the progress bar at
                // once; otherwise the bar stays until setCodeImg is called.
                if(getCodeImg()!=null){
                    mView.findViewById(R.id.progressBar).setVisibility(View.GONE);

                    ImageView codeImg=(ImageView)mView.findViewById(R.id.codeImg);
                    codeImg.setImageBitmap(getCodeImg());
                }

            }

            return mView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mFmts.remove(this);
        }

        public Bitmap getCodeImg(){
            // A row past the end, such as a card added after the adapter was built, reads as not
            // loaded rather than throwing.
            if(mRow>=mCodeBitmaps.size()){
                return null;
            }
            return mCodeBitmaps.get(mRow);
        }

        public void setCodeImg(Bitmap codeImg){
            // Uses mView, so this fails if called before onCreateView.
            mView.findViewById(R.id.progressBar).setVisibility(View.GONE);

            ImageView imageView=(ImageView)mView.findViewById(R.id.codeImg);
            imageView.setImageBitmap(codeImg);

            // Pads with nulls so the set below is in range; for example, with size 2 and row 4 it
            // adds three nulls, at indices 2, 3 and 4.
            while(mCodeBitmaps.size()<=mRow){
                mCodeBitmaps.add(null);
            }
            mCodeBitmaps.set(mRow,codeImg);
        }

        public int getRow(){
            return mRow;
        }

        public int getCol(){
            return mCol;
        }

        public Card getCard(){
            return mCard;
        }

    }

}
