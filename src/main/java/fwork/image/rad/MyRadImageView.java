/*
 * An ImageView that runs every image it is given through ImageUtil.toRoundBitmap and shows the
 * result wrapped in a new BitmapDrawable. All three setters end in the superclass
 * setImageDrawable, so no bitmap is processed twice.
 */
package fwork.image.rad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyRadImageView extends ImageView {
	

	public MyRadImageView(Context context) {
		super(context);
		initView();
	}

	public MyRadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyRadImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {

	}

	
	@Override
	public void setImageResource(int resId) {
		
		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);


		bitmap = ImageUtil.toRoundBitmap(bitmap);
		// Calls super, not this.setImageDrawable, which would run the bitmap through toRoundBitmap
		// a second time.
		super.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
	}






	@Override
	public void setImageDrawable(Drawable drawable) {
		// Requires a non-null BitmapDrawable; any other Drawable makes this cast throw
		// ClassCastException.
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		// A recycled bitmap is dropped, so the view gets a BitmapDrawable holding null instead of
		// one that cannot be drawn.
		if(bitmap==null||bitmap.isRecycled()){
			bitmap=null;
		}else{
			bitmap = ImageUtil.toRoundBitmap(bitmap);
		}
		super.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
	}




	@Override
	public void setImageBitmap(Bitmap bitmap) {
		if(bitmap!=null){
			bitmap = ImageUtil.toRoundBitmap(bitmap);
		}
		super.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
	}


	
	


}
