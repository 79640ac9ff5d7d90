/*
 * Shows the customer's shopping cart as a list of product rows followed by one receiver row, and
 * turns the cart into an order. getCartDes fetches the cart, fills the adapter and the session
 * copy, and hands over to NullCartFragment when no products come back. Quantity buttons and
 * deletion send per-product changes, then refresh either the total or the whole cart. The receiver
 * row wires the address and red-packet pickers, whose results return through onActivityResult into
 * the shared address, text view and total fields. Placing an order needs a logged-in customer and
 * either a picked address or typed address text, which addAddress saves before generateOrder opens
 * the payment screen.
 */
package com.peldetia.ffdog.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.LoginActivity;
import com.peldetia.ffdog.MainActivity;
import com.peldetia.ffdog.PayDetailsActivity;
import com.peldetia.ffdog.R;
import com.peldetia.ffdog.SelectAddress;
import com.peldetia.ffdog.SelectedRedPacketActivity;
import com.peldetia.ffdog.sdk.CustomerAddress;
import com.peldetia.ffdog.sdk.GrabOrder;
import com.peldetia.ffdog.sdk.Order;
import com.peldetia.ffdog.sdk.OrderGroup;
import com.peldetia.ffdog.sdk.RedPacket;
import com.peldetia.ffdog.sdk.Shopcart;
import com.peldetia.ffdog.sdk.ShopcartProduct;
import com.peldetia.ffdog.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShopCartFragment extends Fragment implements View.OnClickListener {
	/**
	 * Adapter whose count is one more than its product list, the extra position being the receiver
	 * row.
	 */
	private CartListViewAdapter cartAdapter;
	private View view;
	private ListView shoping_lv;
	private TextView	total_tv;
	/**
	 * The receiver views are looked up only when the adapter draws its last row, so they stay null
	 * until then and are replaced each time that row is redrawn.
	 */
	private TextView	nameTv;
	private TextView	phoneTv;
	private TextView	addressTv;
	/**
	 * Mirror of the products last loaded by getCartDes, cleared and refilled in the same pass as
	 * the adapter.
	 */
	private List<ShopcartProduct> scProducts;
	private TextView packetTv;
	/**
	 * Cart total before any red packet is subtracted; it is sent as the packet extra when the
	 * red-packet picker opens.
	 */
	private Float Product_total =(float) 0;
	/**
	 * Delivery address used for ordering, taken from the session when the receiver row is drawn
	 * and again after the address picker returns.
	 */
	private CustomerAddress address;
	/**
	 * Cart last fetched by updateTotal.
	 */
	private Shopcart shopcart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list is rebuilt for each new view, before initView and the first fetch use it.
		scProducts=new ArrayList<ShopcartProduct>();
		view = inflater.inflate(R.layout.cart_pager_reconsitution, container, false);
		initView();
		getCartDes();
		// Registers this fragment with MainActivity as the one currently shown.
		MainActivity.setmCurrentFragment(ShopCartFragment.this);
		return view;
	}

	private void initView() {
		cartAdapter = new CartListViewAdapter();
		Button createdOrder_bt=(Button) view.findViewById(R.id.created_order_bt);
		createdOrder_bt.setOnClickListener(this);
		shoping_lv = (ListView) view.findViewById(R.id.shoping_lv);
		total_tv=(TextView) view.findViewById(R.id.total_tv);
		// The adapter is attached before the first fetch, so that fetch's notifyDataSetChanged
		// reaches the list.
		shoping_lv.setAdapter(cartAdapter);
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		// The cart is refetched only when the fragment becomes visible again with a customer in
		// the session; hiding it fetches nothing.
		if(!hidden&&Session.getInstance().getCustomer()!=null){
			getCartDes();
		}
		super.onHiddenChanged(hidden);
	}
	
	/**
	 * Refetches the cart without a progress dialog and shows its total minus the session's red
	 * packet money, floored at zero. For example, a total of 30 with a packet of 5 shows 25, and
	 * with a packet of 40 shows 0.
	 */
	private void updateTotal(final float redPacketPrice) {
		Shopcart.getShopcart(new BctClientCallback() {
			@Override
			public void onStart() {
			}
			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(final Object obj) {
				shopcart = (Shopcart) obj;
				float total = 0;
				float packetPrice = 0;
				if (Session.getInstance().getRedPacket() != null) {
					packetPrice = Session.getInstance().getRedPacket().money;
				}
				if ((shopcart.getTotal() - packetPrice) > 0) {
					total = shopcart.getTotal() - packetPrice;
				}

				total_tv.setText(CommonUtils.formatCurrency(total));
				// Product_total keeps the undeducted total, so the red-packet picker sees the full
				// amount.
				Product_total = shopcart.getTotal();
			}
			@Override
			public void onFailure(String message) {
				super.onFailure(message);
			}
		});
	}
	/**
	 * Shows the session's red packet on the receiver row and recomputes the total; nothing happens
	 * when no packet is chosen or the row has not been drawn yet.
	 */
	private void updateRedPacket() {
		RedPacket redPacket = Session.getInstance().getRedPacket();
		if (redPacket != null&&packetTv!=null) {
			packetTv.setText(CommonUtils.formatCurrency(redPacket.money));
			packetTv.setTextColor(Color.RED);
			updateTotal(redPacket.money);
		}
	}
	/**
	 * Full cart reload behind a progress dialog; it is also called after a product is deleted.
	 */
	public void getCartDes() {
		Shopcart.getShopcart(new BctClientCallback() {
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, getActivity());
			}
			@Override
			public void onFinish() {
                WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(final Object obj) {
				// Both lists are emptied before adding, so repeated reloads do not duplicate rows.
				cartAdapter.clean();
                scProducts.clear();
				Shopcart shopcart = (Shopcart) obj;
				// The total shown here is the raw cart total; the red packet is subtracted only by
				// updateTotal.
				total_tv.setText(CommonUtils.formatCurrency(shopcart.getTotal()));
                // An empty cart hides this fragment behind NullCartFragment; the loop and session
                // updates below still run, with nothing to add.
                if(shopcart.getProducts().size()==0){
               	 switchFragment(ShopCartFragment.this,NullCartFragment.getInstance());
                }
				for(ShopcartProduct p:shopcart.getProducts()){
					cartAdapter.addItem(p);
					 scProducts.add(p);
				}
				Product_total = shopcart.getTotal();
				// The delete handler later removes products from this session copy.
				Session.getInstance().setShopcart(shopcart);				
				// One notify after the loop redraws all product rows plus the trailing receiver
				// row.
				cartAdapter.notifyDataSetChanged();
				Session.getInstance().setIsRefreshShopcart(false);// 刷新购物车完毕
			}
			@Override
			public void onFailure(String message) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The picker's answer comes back through onActivityResult with request code 0.
		case R.id.select_packet_rl:
			Intent redIntent=new Intent(getActivity(),SelectedRedPacketActivity.class);
			redIntent.putExtra("packet", Product_total);
			startActivityForResult(redIntent, 0);
			break;
		case R.id.select_address_rl:
			Intent openAdd = new Intent(getActivity(),
					SelectAddress.class);
			// Request code 2 is what onActivityResult reads the chosen address under.
			startActivityForResult(openAdd, 2);
			break;
		case R.id.created_order_bt:
			// Without a customer the login prompt is shown and no order is attempted.
			if (Session.getInstance().getCustomer() ==null) {
			  loginDilog();
				return;
			}
			if (address!=null) {
				// With a chosen address the order is placed directly; the red packet id goes in as
				// the coupon id, and 0 means no coupon.
				if (Session.getInstance().getRedPacket() != null) {
					generateOrder(null, address.getId(), null,
							0, Session
									.getInstance().getRedPacket().id);
				} else {
					generateOrder(null, address.getId(), null,
							 0, 0);
				}
			} else {
				// An empty address field blocks the order; so does a receiver row never drawn.
				if(addressTv == null || addressTv.getText().toString().equals("")){
					Toast.makeText(getActivity(), "请填写收货地址", Toast.LENGTH_SHORT).show();
					return;
				}
				// Typed address text is saved first with the customer's name and phone; the order
				// is placed from addAddress's success callback.
				addAddress(addressTv.getText().toString(),
						Session.getInstance().getCustomer().getName(),
						Session.getInstance().getCustomer().getTelephone());
			}
			break;
		}
	}

	/**
	 * Two-button prompt: the positive button opens LoginActivity and the negative one only
	 * dismisses.
	 */
	private void loginDilog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("登录提醒");
		builder.setMessage("您还未登录,是否进入登录页面");
		builder.setPositiveButton("进入", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dilog, int i) {
				dilog.dismiss();
				Intent intent = new Intent(getActivity(),
						LoginActivity.class);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dilog, int i) {
				dilog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Saves a new address and then orders against it; on failure the server message is shown and
	 * no order is made.
	 */
	private void addAddress(final String addr, final String name,
			final String phone) {

		CustomerAddress.addAddress(addr, name, phone, new BctClientCallback() {
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, getActivity());
			}

			@Override
			public void onFinish() {
                WizardAlertDialog.getInstance().closeProgressDialog();
			}
			@Override
			public void onSuccess(final Object obj) {
				// This local shadows the address field, which is left unchanged.
				CustomerAddress address = (CustomerAddress) obj;
				// order against the address that was just created
				if (Session.getInstance().getRedPacket() != null) {
					generateOrder(null, address.getId(), null,
							 0, Session
									.getInstance().getRedPacket().id);
				} else {
					generateOrder(null, address.getId(), null,
							 0, 0);
				}
				
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Both callers pass null product ids and postscript and a sender id of 0, so only the address
	 * and coupon vary.
	 */
	private void generateOrder(String pIDs, int addrID, String postscript,
	int sender_id, int coupon_id) {
		Order.generateOrder(pIDs, addrID, postscript,
				 sender_id, coupon_id, new BctClientCallback() {
					@Override
					public void onStart() {
						WizardAlertDialog.getInstance().showProgressDialog(R.string.app_name, getActivity());
					}

					@Override
					public void onFinish() {
                       WizardAlertDialog.getInstance().closeProgressDialog();
					}

					@Override
					public void onSuccess(final Object obj) {
						// A null result leaves the session and screen as they are.
						if(obj!=null){
							final OrderGroup group = (OrderGroup) obj;
							// MainActivity is told an order now exists, and the payment screen
							// receives the group's sn and id.
							MainActivity.setHasOrder(true);
							Intent payIntent = new Intent(getActivity(),PayDetailsActivity.class);
							payIntent.putExtra("group_sn", group.getGroup_sn());
							payIntent.putExtra("group_id", group.getId());
							// GrabOrder.generate is given a bare callback, so its result is not
							// checked before the payment screen opens.
							GrabOrder.generate(group.getId(), new BctClientCallback());
							
							startActivity(payIntent);
							// The red packet, cart and sender are cleared only after an order group
							// was returned, so a failed order keeps them.
							Session.getInstance().setRedPacket(null);
							Session.getInstance().setShopcart(null);
							Session.getInstance().setSender(null);
						}
						
					}
					@Override
					public void onFailure(String message) {
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
								.show();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 with result code 0 refreshes the red packet, whether or not data is present.
		if(requestCode==0&&resultCode==0){
			updateRedPacket();
		}
		// Request 2 needs non-null data, but the address itself is read from the session, not from
		// the intent.
		if (data != null) {
			switch (requestCode) {
			case 2:
				   address = Session.getInstance().getcAddress();
				  // These are the text views from the receiver row as it was last drawn.
				  nameTv.setText(address.getName());
				  phoneTv.setText(address.getTelephone());
				  addressTv.setText(address.getAddress());
				break;
			}
		}
	}
	public void switchFragment(Fragment from, Fragment to) {
		// Does nothing if either fragment is null or both are the same. Otherwise it hides the old
		// one and adds or shows the new one, then records it as MainActivity's current fragment.
		if (from != null && to != null && from != to) {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			if (!to.isAdded())
				transaction.hide(from).add(R.id.main_ll, to).commit();
			else
				transaction.hide(from).show(to).commit();
			MainActivity.setmCurrentFragment(to);
		}
	}
	/**
	 * Product rows sit at positions 0 to items.size()-1 and the receiver row at items.size(); with
	 * 3 products getCount is 4 and position 3 is the receiver row.
	 */
	public class CartListViewAdapter extends BaseAdapter {
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private List<ShopcartProduct> items = new ArrayList<ShopcartProduct>();
		/**
		 * Holds the quantity view of the product row drawn most recently.
		 */
		private TextView num_tv;
		/**
		 * A single listener serves every product button; it finds the product from the position
		 * string in the view's tag.
		 */
		private MyOnClickListener mOnclickLis=new MyOnClickListener();
		/**
		 * Notifies at once, so the list shows only the receiver row until items are re-added.
		 */
		public void clean() {
			items.clear();
			this.notifyDataSetChanged();
		}

		/**
		 * Does not notify; the caller notifies once after the whole batch.
		 */
		public void addItem(ShopcartProduct p) {
			items.add(p);
		}
		@Override
		public View getView(int i, View v, ViewGroup viewGroup) {
			// The receiver row is inflated fresh on every draw and also refreshes the address
			// field from the session.
			if (i == items.size()) {
				address=Session.getInstance().getcAddress();
				v = View.inflate(getActivity(),R.layout.cart_item_sendinfo_reconsitution, null);
				// The info tag lets a recycled receiver row be recognised and replaced by a
				// product layout.
				v.setTag("info");
				nameTv=(TextView) v.findViewById(R.id.receiver_tv);
				phoneTv=(TextView) v.findViewById(R.id.phone_tv);
				addressTv=(TextView) v.findViewById(R.id.address_tv);
				packetTv=(TextView) v.findViewById(R.id.packet_tv);
				RelativeLayout select_address_rl=(RelativeLayout) v.findViewById(R.id.select_address_rl);
				select_address_rl.setOnClickListener(ShopCartFragment.this);
				RelativeLayout select_packet_rl=(RelativeLayout) v.findViewById(R.id.select_packet_rl);
				select_packet_rl.setOnClickListener(ShopCartFragment.this);
				// A customer who logged out has no name or phone to show.
				if(Session.getInstance().getCustomer()!=null){
				nameTv.setText(Session.getInstance().getCustomer().getName());
				phoneTv.setText(Session.getInstance().getCustomer().getTelephone());}
				if(address!=null){
				addressTv.setText(address.getAddress());
				}
				if(Session.getInstance().getRedPacket()!=null){
					packetTv.setTextColor(Color.RED);
				packetTv.setText(CommonUtils.formatCurrency(Session.getInstance().getRedPacket().money));}
			} else {
				// Product rows reuse the recycled view unless there is none or it was the receiver
				// row.
				if (v==null||v.getTag()=="info") {
					v = View.inflate(getActivity(),
							R.layout.cart_listview_item, null);
					v.setTag("product");
				}
				num_tv = (TextView) v.findViewById(R.id.shop_num_tv);
				Button sub_bt = (Button) v.findViewById(R.id.Subtract_bt);
				Button add_bt = (Button) v.findViewById(R.id.add_bt);
				// The position is stored as a string and parsed back in MyOnClickListener.
				sub_bt.setTag("" + i);
				add_bt.setTag("" + i);
				ImageButton delete_ibt = (ImageButton) v.findViewById(R.id.delete_ibt);
				delete_ibt.setTag(""+i);
				TextView name_tv = (TextView) v.findViewById(R.id.name_tv);
				TextView price_tv = (TextView) v.findViewById(R.id.price_tv);
				ImageView shop_iv = (ImageView) v.findViewById(R.id.shop_iv);
				
				final ShopcartProduct p = items.get(i);
				num_tv.setText("" + p.getQty());
				name_tv.setText(p.getName());
				price_tv.setText(CommonUtils.formatCurrency(p.getPrice()));
				// The row image is loaded through ImageLoader from the product's small thumbnail.
				imageLoader.displayImage(p.getThumbnail().getSmall(), shop_iv);
				delete_ibt.setOnClickListener(mOnclickLis);
				sub_bt.setOnClickListener(mOnclickLis);
				add_bt.setOnClickListener(mOnclickLis);
			}
			return v;
		}
		private class MyOnClickListener implements View.OnClickListener{
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder;
				 // The tag set in getView gives the row position; getItem maps it to the product.
				 int i=Integer.parseInt(view.getTag().toString());
				 final ShopcartProduct shopcartProduct= getItem(i);
				switch (view.getId()) {
				case R.id.Subtract_bt:
					// Quantity never drops below 1: from 1 the decrement is skipped, yet updateQty
					// is still sent with the unchanged quantity.
					if (shopcartProduct.getQty() - 1 > 0) {
						shopcartProduct.setQty(shopcartProduct.getQty() - 1);
					}
					// On success only the total is refreshed, through updateTotal; the rows are
					// not refetched.
					shopcartProduct.updateQty(new BctClientCallback(){
						@Override
						public void onSuccess(Object obj) {
							if (Session.getInstance().getRedPacket() == null) {
								updateTotal(0);
							} else {
								updateTotal(Session.getInstance().getRedPacket().money);
							}
						}
					});
					break;
					
				case R.id.add_bt:
					// The quantity is raised locally first, then sent.
					shopcartProduct.setQty(shopcartProduct.getQty() + 1);
					shopcartProduct.updateQty(new BctClientCallback(){
						@Override
						public void onSuccess(Object obj) {
						if (Session.getInstance().getRedPacket() == null) {
						updateTotal(0);
								} else {
						updateTotal(Session.getInstance().getRedPacket().money);
								}
						}
					});
					break;
					
				case R.id.delete_ibt:
					
					// Deletion asks first: the negative button performs the delete and the neutral
					// one cancels.
					builder = new AlertDialog.Builder(getActivity()).setTitle("删除商品")
							.setMessage("是否删除商品?");
					builder.setNegativeButton("删除",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int i) {
									dialog.dismiss();
									shopcartProduct.delete(new BctClientCallback(){

										@Override
										public void onSuccess(Object obj) {
											// After the server confirms, the whole cart is
											// reloaded, and an empty cart switches to
											// NullCartFragment.
											getCartDes();
											Toast.makeText(getActivity(),"删除成功",Toast.LENGTH_SHORT).show();
										}
			
									});
									// The session cart drops the product right after the request
									// is sent, without waiting for its result.
									Session.getInstance().getShopcart().getProducts().remove(shopcartProduct);
								}
							});
					builder.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int i) {
									dialog.dismiss();
								}
							});
					builder.create().show();
					break;

				default:
					break;
				}
				// Redrawing here shows a changed quantity at once, before the server answers.
				notifyDataSetChanged();
			}
		}
		@Override
		public int getCount() {
			// The extra position is the receiver row.
			return items.size() + 1;
		}

		@Override
		public ShopcartProduct getItem(int i) {
			// Only valid below items.size(); the receiver row has no item.
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
	}
}
