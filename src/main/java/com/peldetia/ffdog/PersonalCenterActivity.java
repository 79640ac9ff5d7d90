/*
 * Profile screen for the logged-in customer: it loads the name and avatar, opens nickname editing
 * and address management, logs out, and replaces the avatar. The avatar change runs as a chain of
 * activity results. A dialog starts either the camera, which writes to the fixed file ffdogPhoto,
 * or the gallery picker, and both results lead to cropPhoto. cropPhoto asks the system crop
 * activity for a 480 by 480 JPEG at a new path kept in cropFilePath. The crop result is decoded,
 * shown, and passed to sendData, which uploads a smaller copy and then records the returned file
 * name as the customer's photo. Leaving through the action bar home button or the back key returns
 * the shown name with result code 1.
 */
package com.peldetia.ffdog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.common.BctClient;
import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.peldetia.common.Session;
import com.peldetia.common.WizardAlertDialog;
import com.peldetia.ffdog.sdk.Customer;
import com.peldetia.ffdog.utils.ActivityContainer;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONObject;

public class PersonalCenterActivity extends BaseActivity implements
		View.OnClickListener {

	// 修改昵称请求码
	private final int NAME_REQUST_CODE = 0;
	// 修改头像请求
	private final int HEAD_REQUST_CODE = 1;
	// 打开剪裁
	private final int CROP_FROM_CAMERA = 2;
	// 打开相机请求码
	private final int OPEN_CAMERA = 3;
	// 地址请求码
	private final int ADDRESS_REQUST_CODE = 4;

	private SharedPreferences sp;
	private SharedPreferences.Editor edit;

	private String name;
	private ImageView head_iv;
	private TextView name_tv;

	/**
	 * Fixed capture target on external storage. Each photo taken overwrites it; it is passed as
	 * the camera's EXTRA_OUTPUT and later used as the crop source.
	 */
	private File ffdogPhoto = new File(Environment.getExternalStorageDirectory()
			+ "/ffdogPhoto.jpg");
	/**
	 * Added to the returned Intent only when non-null.
	 */
	private Parcelable head;
	/**
	 * Set by cropPhoto and read when the crop result arrives; null until the first crop is
	 * started.
	 */
	private String cropFilePath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_conter_activity);
		getActionBar().setTitle("个人中心");

		initView();
		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent it = new Intent();
			it.putExtra("name", name_tv.getText().toString());
			if (head != null)
				it.putExtra("head", head);
			// Returns result code 1 with the displayed name, the same result onKeyDown sends for
			// the back key.
			setResult(1, it);
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initData() {
		Customer.getCustomerInfo(new BctClientCallback() {

			/**
			 * 成功
			 */
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				Customer customer = (Customer) obj;
				// Loads the medium-sized thumbnail URL into head_iv through the ImageLoader
				// singleton.
				ImageLoader.getInstance().displayImage(
						customer.getThumbnail().getMedium(), head_iv);
				name_tv.setText(customer.getName());
			}

			/**
			 * 失败
			 */
			@Override
			public void onFailure(String error) {
				super.onFailure(error);
			}
		});
	}

	private void initView() {
		RelativeLayout alter_head_rl = (RelativeLayout) findViewById(R.id.alter_head_rl);
		RelativeLayout alter_name_rl = (RelativeLayout) findViewById(R.id.alter_name_rl);
		findViewById(R.id.my_address_tv).setOnClickListener(this);
		findViewById(R.id.exit).setOnClickListener(this);

		name_tv = (TextView) findViewById(R.id.name_tv);
		name_tv.setText(name);
		head_iv = (ImageView) findViewById(R.id.head_iv);

		alter_head_rl.setOnClickListener(this);
		alter_name_rl.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.alter_head_rl:
			System.out.println("打开头像设置");
			showDialog();
			break;
		case R.id.alter_name_rl:
			System.out.println("打开昵称修改");
			intent = new Intent(this, AlterUsernameActivity.class);
			intent.putExtra("name", name_tv.getText().toString());
			startActivityForResult(intent, NAME_REQUST_CODE);
			break;
		case R.id.my_address_tv:
			System.out.println("地址管理");
			Intent addressIt = new Intent(this, ManagerAddress.class);
			startActivityForResult(addressIt, ADDRESS_REQUST_CODE);
			break;
		case R.id.exit:
			System.out.println("退出登录");
			logout();
			break;
		default:
			break;
		}
	}

	private void logout() {
		Customer.logout(new BctClientCallback() {
			@Override
			public void onStart() {
				WizardAlertDialog.getInstance().showProgressDialog(
						R.string.app_name, PersonalCenterActivity.this);
			}

			@Override
			public void onFinish() {
				WizardAlertDialog.getInstance().closeProgressDialog();
			}

			@Override
			public void onSuccess(Object arg) {
				Toast.makeText(PersonalCenterActivity.this, "成功退出",
						Toast.LENGTH_SHORT).show();
				// The session customer is cleared and the stored userName and password in the
				// "user" preferences are blanked; commit writes them synchronously.
				Session.getInstance().setCustomer(null);
				//清除用户密码信息----------快速登录
				SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
				sp.edit().putString("password", "").putString("userName", "").commit();	
				startActivity(new Intent(PersonalCenterActivity.this,
						LoginActivity.class));
				// After LoginActivity has been started, ActivityContainer finishes the activities
				// it tracks, and then this one finishes.
				ActivityContainer.getInstance().finish();
				PersonalCenterActivity.this.finish();
			}

			@Override
			public void onFailure(String error) {
				Toast.makeText(PersonalCenterActivity.this, error,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 打开头像修改框 */
	private void showDialog() {

		AlertDialog.Builder alter = new AlertDialog.Builder(this);
		alter.setTitle("更换头像");
		alter.setItems(new String[] { "拍照", "相册" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which follows the order of the item array: 0 for the camera entry and 1
						// for the gallery entry.
						if (0 == which) {
							// 拍照
							Intent cameraIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// With EXTRA_OUTPUT the camera writes the full-size photo to
							// ffdogPhoto, so the OPEN_CAMERA result is handled by resultCode alone
							// rather than by the returned Intent.
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(ffdogPhoto));
							startActivityForResult(cameraIntent, OPEN_CAMERA);
						} else if (1 == which) {
							// 相片
							Intent pickIntent = new Intent(Intent.ACTION_PICK);
							pickIntent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							// The picked image comes back as the result Intent's data URI under
							// HEAD_REQUST_CODE.
							startActivityForResult(pickIntent, HEAD_REQUST_CODE);
						}
						dialog.dismiss();
					}
				});
		alter.show();
	}

	/** 打开相册进行剪裁 */
	public void cropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		// With return-data false and EXTRA_OUTPUT set, the crop activity writes its JPEG to
		// cropUri instead of putting a bitmap in the result Intent.
		intent.putExtra("return-data", false);
		// The current time in milliseconds prefixes the file name, so each crop gets its own path,
		// which cropFilePath keeps for the CROP_FROM_CAMERA result.
		cropFilePath = Environment.getExternalStorageDirectory() + "/"
				+ System.currentTimeMillis() + "ffdogPhoto.jpg";
		Uri cropUri = Uri.fromFile(new File(cropFilePath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, CROP_FROM_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case NAME_REQUST_CODE:
			// Any returned Intent updates the label from its "name" extra; resultCode is not
			// checked here.
			if (data != null)
				name_tv.setText(data.getExtras().getString("name"));
			break;
		case HEAD_REQUST_CODE:
			if (data != null) {
				// For a gallery result, cropping starts from the picked URI.
				cropPhoto(data.getData());
			}
			break;
		case CROP_FROM_CAMERA:
			// The cropped image is read from cropFilePath, not from the Intent, yet this branch
			// runs only when an Intent came back.
			if (data != null) {
				try {
					String path = cropFilePath;
					File file = new File(path);

					if (!file.exists()) {
						Log.v("FILE", "exist not fount");
						Toast.makeText(this, "图片获取失败", Toast.LENGTH_SHORT)
								.show();
						// This break leaves the switch, so nothing is shown or uploaded when the
						// crop file is missing.
						break;
					}
					FileInputStream in = new FileInputStream(file);
					// The full crop is decoded for display; sendData decodes the same file again
					// at reduced size for the upload.
					Bitmap m = BitmapFactory.decodeStream(in);
					in.close();

					head_iv.setImageBitmap(m);
					// 传送图片
					sendData(path);
				} catch (Exception e) {
					// Any exception thrown while opening, decoding, or starting the upload ends
					// here with the same toast.
					e.printStackTrace();
					Toast.makeText(this, "图片获取失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case OPEN_CAMERA:
			// Cropping starts from the fixed capture file once a photo was taken.
			if (resultCode == RESULT_OK)
				cropPhoto(Uri.fromFile(ffdogPhoto));
			break;
		default:
			break;
		}
	}

	/**
	 * Mirrors the home-button branch of onOptionsItemSelected so both exits deliver the same
	 * result; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("name", name_tv.getText().toString());
			if (head != null)
				intent.putExtra("head", head);
			setResult(1, intent);

			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 发送图片 */
	private void sendData(String path) {
		// A null or empty path means nothing is uploaded.
		if (path == null || path.equals(""))
			return;
		BitmapFactory.Options option = new BitmapFactory.Options();
		// inSampleSize 2 halves each side when decoding, so a 480 by 480 crop becomes 240 by 240,
		// a quarter of the pixels.
		option.inSampleSize = 2;
		final Bitmap ffdogPhotoBitmap = BitmapFactory.decodeFile(path, option);
		System.out.println(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bitmap is re-encoded as JPEG at quality 75 into memory and wrapped as a stream. It
		// is sent as the multipart field "file" with a fixed file name and the image/jpeg type.
		ffdogPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		RequestParams params = new RequestParams();
		params.put("file", isBm, "ffdogPhoto.jpg", "image/jpeg");
		BctClient.POST("/files/Customer/file", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						WizardAlertDialog.getInstance().showProgressDialog(
								R.string.app_name, PersonalCenterActivity.this,
								false);
					};

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The upload response's "file" value is stored as the customer's "photo"
						// through a second request; only a failure of that request is reported to
						// the user.
						String file = JSONHelper.getString(response, "file");
						Customer.updateInfoKV("photo", file,
								new BctClientCallback() {

									@Override
									public void onStart() {
									}

									@Override
									public void onFinish() {
									}

									@Override
									public void onSuccess(Object obj) {
									}

									@Override
									public void onFailure(String error) {
										Toast.makeText(
												PersonalCenterActivity.this,
												"图片更新服务器失败",
												Toast.LENGTH_SHORT).show();
									}
								});
					}

					// On failure with a plain-text body, that body is shown.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Toast.makeText(PersonalCenterActivity.this,
								responseString, Toast.LENGTH_LONG).show();
						System.out.println(responseString);
					}

					// On failure with a JSON body, the body is shown if present, otherwise the
					// throwable.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(PersonalCenterActivity.this,
								String.valueOf(errorResponse != null ? errorResponse : throwable), Toast.LENGTH_LONG).show();
					}

					// Closes the progress dialog opened in onStart, whether the upload succeeded
					// or failed.
					public void onFinish() {
						WizardAlertDialog.getInstance().closeProgressDialog();
					};
				});
	}
}
