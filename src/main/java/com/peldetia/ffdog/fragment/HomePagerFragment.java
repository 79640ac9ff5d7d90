/*
 * Builds the home screen. It inflates the layout, wires its views and then starts four
 * asynchronous requests: the banner image, up to six category tiles, the recommended-product list
 * and the red-packet status. Each request's callback writes into view fields that initHomePager
 * assigned, so that method must run before any request is sent. Category tiles keep their id and
 * name as view tags, and onClick reads those tags back to open the product list. The two radio
 * buttons switch the shared grid adapter between the new-product list and the today-sale list, and
 * both use the same clean, add and notify sequence.
 */
package com.peldetia.ffdog.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.ActivityInfo;
import com.peldetia.ffdog.MoreProductActivity;
import com.peldetia.ffdog.ProductDesActivity;
import com.peldetia.ffdog.R;
import com.peldetia.ffdog.ShowProduct;
import com.peldetia.ffdog.adapter.RecommendGridAdapter;
import com.peldetia.ffdog.sdk.Product;
import com.peldetia.ffdog.sdk.RedPacket;
import com.peldetia.ffdog.sdk.Supplier;
import com.peldetia.ffdog.utils.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HomePagerFragment extends Fragment implements View.OnClickListener
{

    /**
     * Created once, when the class loads, and returned by getInstance. Every onCreateView on this
     * object overwrites its view fields, adapter and intent with the newest ones.
     */
    private static HomePagerFragment instance = new HomePagerFragment();

    /**
     * Assigned only inside the hasRedPacket success callback. Its id is what the red-packet click
     * sends to ActivityInfo.
     */
    private RedPacket redPacket;

    private EditText search;

    /**
     * One intent is reused for all six category tiles. Each click overwrites both the category_id
     * and categoryName extras before starting it, so no value from an earlier tile carries over.
     */
    private Intent cateIntent;

    private View view;
    private ImageView redPacketIV;
    /**
     * Each tile's image view holds the category id as its tag, and the matching text view holds
     * the category name. getCategory sets them by list position, and onClick reads them.
     */
    private ImageView row1_item1_iv;
    private ImageView row1_item2_iv;
    private ImageView row1_item3_iv;

    private ImageView row2_item1_iv;
    private ImageView row2_item2_iv;

    private ImageView row2_item3_iv;

    private TextView row1_item1_tv;
    private TextView row1_item2_tv;
    private TextView row1_item3_tv;
    private TextView row2_item1_tv;
    private TextView row2_item2_tv;
    private TextView row2_item3_tv;
    private ImageView banner_iv;
    /**
     * Hold the id and name read from the last clicked tile. They are only used to fill cateIntent.
     */
    private String category_id;
    private String categoryName;
    /**
     * Kept as a field because the more button checks it to decide which list and title to open.
     */
    private RadioButton hot_sale_btn;

    /**
     * Shared by the grid, both list loaders and the grid click listener. Grid positions index
     * straight into it.
     */
    private RecommendGridAdapter recommendGridAdapter;
    private final int STATUS_CLOSED = 0x00;
    private final int STATUS_OPENED = 0x01;

    /**
     * Returns the single instance created at class load; no new fragment is made per call.
     */
    public static HomePagerFragment getInstance()
    {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false: container only supplies layout parameters, and the framework
        // attaches the returned view itself.
        view = inflater.inflate(R.layout.home_page, container, false);
        // The adapter and the category intent must exist before initHomePager, which hands the
        // adapter to the grid, and before any click reads cateIntent.
        recommendGridAdapter = new RecommendGridAdapter(getActivity());
        cateIntent = new Intent(getActivity(), ShowProduct.class);

        // Must come before the requests below, because their callbacks write into the views found
        // here.
        initHomePager();

        getBannerImg();
        getCategory();

        // The first grid content is the new-product list, which matches new_shop_btn being checked
        // in initHomePager.
        getProductNew();

        hasRedPacket();

        return view;
    }

    /**
     * Shows the red-packet icon only when the returned status equals 1. Any other status, or a
     * failure, leaves the icon's visibility as the layout defines it.
     */
    private void hasRedPacket()
    {
        RedPacket.hasRedPacket(new BctClientCallback()
        {
            @Override
            public void onSuccess(Object obj)
            {
                // The success payload is cast straight to RedPacket and kept, so a later click can
                // pass its id.
                redPacket = (RedPacket) obj;
                if (redPacket.status == 1)
                {
                    redPacketIV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String message)
            {
                super.onFailure(message);
            }
        });
    }

    /**
     * Uses the string form of the success payload as an image URL and loads it into the banner.
     */
    private void getBannerImg()
    {
        Supplier.getHomeSupplier(new BctClientCallback()
        {
            @Override
            public void onSuccess(Object obj)
            {
                ImageLoader.getInstance().displayImage(obj.toString(),
                        banner_iv);
            }

            @Override
            public void onFailure(String message)
            {
                // A failure only prints the message. The banner keeps whatever the layout shows.
                System.out.println(message);
            }

            @Override
            public void onStart()
            {
            }

            @Override
            public void onFinish()
            {
            }
        });
    }

    /**
     * Finds every view, stores what later callbacks and clicks need, and registers this fragment
     * as the click listener for the tiles, the banner, the icon and the buttons.
     */
    private void initHomePager()
    {
        search = (EditText) view.findViewById(R.id.search);
        GridView recommend_gv = (GridView) view.findViewById(R.id.recommend_gv);
        recommend_gv.setFocusable(false);
        banner_iv = (ImageView) view.findViewById(R.id.banner_iv);

        LinearLayout row1_item1_ll = (LinearLayout) view
                .findViewById(R.id.row1_item1_ll);
        LinearLayout row1_item2_ll = (LinearLayout) view
                .findViewById(R.id.row1_item2_ll);
        LinearLayout row1_item3_ll = (LinearLayout) view
                .findViewById(R.id.row1_item3_ll);
        LinearLayout row2_item1_ll = (LinearLayout) view
                .findViewById(R.id.row2_item1_ll);
        LinearLayout row2_item2_ll = (LinearLayout) view
                .findViewById(R.id.row2_item2_ll);
        LinearLayout row2_item3_ll = (LinearLayout) view
                .findViewById(R.id.row2_item3_ll);

        RadioButton new_shop_btn = (RadioButton) view
                .findViewById(R.id.new_shop_btn);
        hot_sale_btn = (RadioButton) view.findViewById(R.id.hot_sale_btn);

        Button more_btn = (Button) view.findViewById(R.id.more_btn);
        more_btn.setOnClickListener(this);

        row1_item1_iv = (ImageView) view.findViewById(R.id.row1_item1_iv);
        row1_item1_tv = (TextView) view.findViewById(R.id.row1_item1_tv);

        row1_item2_iv = (ImageView) view.findViewById(R.id.row1_item2_iv);
        row1_item2_tv = (TextView) view.findViewById(R.id.row1_item2_tv);

        row1_item3_iv = (ImageView) view.findViewById(R.id.row1_item3_iv);
        row1_item3_tv = (TextView) view.findViewById(R.id.row1_item3_tv);

        row2_item1_iv = (ImageView) view.findViewById(R.id.row2_item1_iv);
        row2_item1_tv = (TextView) view.findViewById(R.id.row2_item1_tv);

        row2_item2_iv = (ImageView) view.findViewById(R.id.row2_item2_iv);
        row2_item2_tv = (TextView) view.findViewById(R.id.row2_item2_tv);

        row2_item3_iv = (ImageView) view.findViewById(R.id.row2_item3_iv);
        row2_item3_tv = (TextView) view.findViewById(R.id.row2_item3_tv);

        // Checking the button from code does not fire its OnClickListener, and that listener is
        // set further down anyway. No request starts here; onCreateView loads the new-product list
        // itself.
        new_shop_btn.setChecked(true);

        search.setOnFocusChangeListener(ViewUtils.mOnFocusChangeListener);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event)
            {
                // Per the Android editor-action contract, event is non-null only when the action
                // comes from an Enter key event: its press searches, its release does not. A
                // search action from the soft keyboard arrives with a null event.
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        Intent intent = new Intent(getActivity(),
                                ShowProduct.class);
                        // The keyword is read before the field is cleared. Reversing these two
                        // lines would send an empty keyword.
                        intent.putExtra("keyword", search.getText().toString());
                        search.setText("");
                        startActivity(intent);
                    }
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after the search starts.
                return false;
            }
        });

        // Clicks on the icon are wired here. Whether it shows is decided later by hasRedPacket.
        redPacketIV = (ImageView) view.findViewById(R.id.red_packet_iv);
        redPacketIV.setOnClickListener(this);

        banner_iv.setOnClickListener(this);

        row1_item1_ll.setOnClickListener(this);
        row1_item2_ll.setOnClickListener(this);
        row1_item3_ll.setOnClickListener(this);

        row2_item1_ll.setOnClickListener(this);
        row2_item2_ll.setOnClickListener(this);
        row2_item3_ll.setOnClickListener(this);

        new_shop_btn.setOnClickListener(this);
        hot_sale_btn.setOnClickListener(this);

        recommend_gv.setAdapter(recommendGridAdapter);
        // Grid item clicks use the inner listener, which opens product details rather than going
        // through onClick.
        recommend_gv.setOnItemClickListener(new GridViewItemClickListener());
        ViewUtils.setLoseEditTextFocuse(view);
    }

    /**
     * Reads the last location stored in Session and requests new products near that latitude and
     * longitude. If no location is stored, nothing is sent and the grid keeps its current items.
     */
    public void getProductNew()
    {
        AMapLocation aMapLocation = Session.getInstance().getaMapLocation();

        if (aMapLocation != null)
        {
            Product.getProductNew(aMapLocation.getLatitude(),
                    aMapLocation.getLongitude(), new BctClientCallback()
                    {
                        @Override
                        public void onStart()
                        {

                        }

                        @Override
                        public void onFinish()
                        {

                        }

                        @Override
                        public void onSuccess(Object obj)
                        {
                            // The grid is replaced, not appended to. For example, eight items on
                            // screen and a five-item response leave exactly five. The notify call
                            // is what makes the grid redraw.
                            recommendGridAdapter.clean();

                            // Assumes the success payload is a List of Product. Any other type
                            // throws ClassCastException here.
                            List<Product> items = (List<Product>) obj;

                            for (Product item : items)
                            {
                                recommendGridAdapter.addItem(item);
                            }

                            recommendGridAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(String message)
                        {
                            Log.e("product new", message);
                        }
                    });
        }
    }

    /**
     * Fills the six category tiles in response order. A progress dialog is shown from onStart
     * until onFinish.
     */
    private void getCategory()
    {
        Product.getCategory(new BctClientCallback()
        {
            @Override
            public void onSuccess(Object obj)
            {
                List<Product> items = (List<Product>) obj;

                ImageLoader imageLoader = ImageLoader.getInstance();
                Product product = null;

                // Only positions 0 to 5 have tiles, so entries past the sixth match no case and
                // are skipped. With only four entries, row1 and row2_item1 are filled, and
                // row2_item2 and row2_item3 keep their layout content and null tags.
                int len = items.size();

                for (int i = 0; i < len; i++)
                {

                    product = items.get(i);
                    String category_id = product.getCategory_id();
                    // Each entry supplies its category id, its medium thumbnail URL and its
                    // display name.
                    String url = product.getThumbnail().getMedium();
                    String categroyName = product.getName();

                    switch (i)
                    {
                        case 0:
                            // Setting tags before or after the image starts loading makes no
                            // difference, because onClick only reads them later.
                            row1_item1_iv.setTag(category_id);
                            row1_item1_tv.setTag(categroyName);
                            imageLoader.displayImage(url, row1_item1_iv);
                            row1_item1_tv.setText(categroyName);
                            break;
                        case 1:
                            row1_item2_tv.setTag(categroyName);
                            imageLoader.displayImage(url, row1_item2_iv);
                            row1_item2_iv.setTag(category_id);
                            row1_item2_tv.setText(categroyName);
                            break;
                        case 2:
                            row1_item3_tv.setTag(categroyName);
                            imageLoader.displayImage(url, row1_item3_iv);
                            row1_item3_iv.setTag(category_id);
                            row1_item3_tv.setText(categroyName);
                            break;
                        case 3:
                            row2_item1_tv.setTag(categroyName);
                            imageLoader.displayImage(url, row2_item1_iv);
                            row2_item1_iv.setTag(category_id);
                            row2_item1_tv.setText(categroyName);
                            break;
                        case 4:
                            row2_item2_tv.setTag(categroyName);
                            imageLoader.displayImage(url, row2_item2_iv);
                            row2_item2_iv.setTag(category_id);
                            row2_item2_tv.setText(categroyName);
                            break;
                        case 5:
                            row2_item3_tv.setTag(categroyName);
                            imageLoader.displayImage(url, row2_item3_iv);
                            row2_item3_iv.setTag(category_id);
                            row2_item3_tv.setText(categroyName);

                            break;
                        case R.id.more_btn:

                            System.out.println(" 点击更多");
                            Intent moreIntent = new Intent(getActivity(),
                                    MoreProductActivity.class);

                            if (hot_sale_btn.isChecked())
                            {
                                moreIntent.putExtra("saleChecked", true);
                                moreIntent.putExtra("title", "今日热卖");
                            } else
                            {
                                moreIntent.putExtra("saleChecked", false);
                                moreIntent.putExtra("title", "新品上市");
                            }

                            startActivity(moreIntent);
                            break;

                    }
                }

            }

            // These two callbacks show and then close the progress dialog around the category
            // request.
            @Override
            public void onStart()
            {
                WizardAlertDialog.getInstance().showProgressDialog(
                        R.string.app_name, getActivity());
            }

            @Override
            public void onFinish()
            {
                WizardAlertDialog.getInstance().closeProgressDialog();
            }

            @Override
            public void onFailure(String message)
            {
                super.onFailure(message);
            }
        });
    }

    /**
     * Works like getProductNew but also shows a progress dialog while loading. It has no location
     * fallback either: with no stored location, nothing is requested. It is called only when the
     * hot-sale button is clicked.
     */
    private void getTodaySale()
    {
        AMapLocation aMapLocation = Session.getInstance().getaMapLocation();
        if (aMapLocation != null)
        {
            Product.getTodaySale(aMapLocation.getLatitude(),
                    aMapLocation.getLongitude(), new BctClientCallback()
                    {
                        @Override
                        public void onStart()
                        {
                            WizardAlertDialog.getInstance()
                                    .showProgressDialog(R.string.app_name,
                                            getActivity());
                        }

                        @Override
                        public void onFinish()
                        {
                            WizardAlertDialog.getInstance()
                                    .closeProgressDialog();
                        }

                        @Override
                        public void onSuccess(Object obj)
                        {
                            // Same replacement sequence as getProductNew: clear, add each item in
                            // order, then notify so the grid redraws.
                            recommendGridAdapter.clean();

                            List<Product> items = (List<Product>) obj;

                            for (Product item : items)
                            {
                                recommendGridAdapter.addItem(item);
                            }

                            recommendGridAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(String message)
                        {
                            Log.e("today sale", message);
                        }
                    });

        }
    }

    /**
     * Dispatches on the clicked view's id. The parameter named view hides the inflated-layout
     * field of the same name inside this method.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.row1_item1_ll:

                System.out.println("item onClicked");
                // Reads the tags that getCategory stored. If the category request has not
                // succeeded yet, both are null, and the intent is started with null extras.
                category_id = (String) row1_item1_iv.getTag();
                categoryName = (String) row1_item1_tv.getTag();
                cateIntent.putExtra("category_id", category_id);
                cateIntent.putExtra("categoryName", categoryName);

                startActivity(cateIntent);

                break;
            case R.id.row1_item2_ll:

                System.out.println("item onClicked");
                category_id = (String) row1_item2_iv.getTag();
                categoryName = (String) row1_item2_tv.getTag();
                // The order of the two extras does not matter. Each key simply overwrites the
                // value left by the previous click.
                cateIntent.putExtra("categoryName", categoryName);
                cateIntent.putExtra("category_id", category_id);

                startActivity(cateIntent);
                break;
            case R.id.row1_item3_ll:
                System.out.println("item onClicked");
                category_id = (String) row1_item3_iv.getTag();
                categoryName = (String) row1_item3_tv.getTag();
                cateIntent.putExtra("categoryName", categoryName);
                cateIntent.putExtra("category_id", category_id);

                startActivity(cateIntent);

                break;
            case R.id.row2_item1_ll:
                System.out.println("item onClicked");
                category_id = (String) row2_item1_iv.getTag();
                categoryName = (String) row2_item1_tv.getTag();
                cateIntent.putExtra("categoryName", categoryName);
                cateIntent.putExtra("category_id", category_id);

                startActivity(cateIntent);

                break;

            case R.id.row2_item2_ll:
                System.out.println("item onClicked");
                category_id = (String) row2_item2_iv.getTag();
                categoryName = (String) row2_item2_tv.getTag();
                cateIntent.putExtra("categoryName", categoryName);
                cateIntent.putExtra("category_id", category_id);

                startActivity(cateIntent);

                break;

            case R.id.row2_item3_ll:
                System.out.println("item onClicked");
                category_id = (String) row2_item3_iv.getTag();
                categoryName = (String) row2_item3_tv.getTag();
                cateIntent.putExtra("categoryName", categoryName);
                cateIntent.putExtra("category_id", category_id);

                startActivity(cateIntent);

                break;
            case R.id.banner_iv:

                System.out.println("banner 被点击");

                // The banner uses a fresh intent that carries only a title and no category_id.
                // This keeps extras left on cateIntent from reaching the banner's list.
                Intent intent = new Intent(getActivity(), ShowProduct.class);
                intent.putExtra("title", "今日特惠");
                startActivity(intent);
                break;
            case R.id.red_packet_iv:
                Log.i("red packet", "onClicked");
                Intent it = new Intent(getActivity(), ActivityInfo.class);
                // The icon becomes visible only after hasRedPacket has stored a RedPacket with
                // status 1. This id comes from that object.
                it.putExtra("id", redPacket.id);
                startActivity(it);
                break;

            case R.id.new_shop_btn:

                System.out.println("新品上市");
                // Each click reloads the list, even when this button was already checked.
                getProductNew();

                break;
            case R.id.hot_sale_btn:

                System.out.println("今日热卖");

                // Switches the shared grid to the today-sale list, replacing the new products.
                getTodaySale();

                break;
            case R.id.more_btn:

                System.out.println(" 点击更多");
                Intent moreIntent = new Intent(getActivity(),
                        MoreProductActivity.class);

                // The same checked state that chose the grid's list also sets saleChecked and the
                // title, so MoreProductActivity opens the list currently on screen.
                if (hot_sale_btn.isChecked())
                {
                    moreIntent.putExtra("saleChecked", true);
                    moreIntent.putExtra("title", "今日热卖");
                } else
                {
                    moreIntent.putExtra("saleChecked", false);
                    moreIntent.putExtra("title", "新品上市");
                }

                startActivity(moreIntent);
                break;

        }
    }

    /**
     * The grid uses recommendGridAdapter, so the clicked position indexes straight into it. That
     * product's id is sent as the id extra to ProductDesActivity.
     */
    private class GridViewItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id)
        {
            Product p = recommendGridAdapter.getItem(position);
            Intent intent = new Intent(getActivity(), ProductDesActivity.class);
            intent.putExtra("id", p.getId());
            startActivity(intent);
        }
    }

}
