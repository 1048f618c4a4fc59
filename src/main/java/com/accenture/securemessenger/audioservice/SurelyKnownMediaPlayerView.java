/*
 * Compound player view that inflates the mediaplayer layout into itself and keeps references to
 * its two text labels, seek bar and two image buttons. Each of the three constructors calls
 * initialize, so the children are found whether the view is built in code or from XML attributes.
 */
package com.accenture.securemessenger.audioservice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.accenture.securemessenger.R;

public class SurelyKnownMediaPlayerView extends RelativeLayout{
	   TextView current;
	   TextView total;
	   SeekBar progress;

	   ImageButton play;
	   ImageButton stop;

	    public SurelyKnownMediaPlayerView(Context context) {
	        super(context);
	        initialize();
	    }

	    public SurelyKnownMediaPlayerView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        initialize();
	    }


		public SurelyKnownMediaPlayerView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
			 initialize();
		}


		/**
		 * Inflating with this as the root attaches the layout's children to this RelativeLayout.
		 * That is why the findViewById calls after it can find them.
		 */
		void initialize() {

		        LayoutInflater inflater =
		             (LayoutInflater)getContext().getSystemService(
		                  Context.LAYOUT_INFLATER_SERVICE );

		        inflater.inflate( R.layout.mediaplayer, this );
		        
		         current = (TextView) findViewById(R.id.currenttext);
		         total = (TextView) findViewById(R.id.totaltext);
		         progress = (SeekBar) findViewById(R.id.seekbar);

		         play = (ImageButton) findViewById(R.id.playpause);

		         stop = (ImageButton) findViewById(R.id.stop);
		        
		         // Play begins disabled, and nothing in this class enables it again.
		         play.setEnabled(false);

		        
		    }
}
