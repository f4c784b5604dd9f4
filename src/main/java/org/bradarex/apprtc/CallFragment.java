/*
 * A call-control overlay for a video chat: it inflates the control layout, sends stop and
 * microphone clicks to the host activity through OnCallEvents, and offers report and block
 * dialogs. The host activity is taken as the callback in onAttach, views are looked up in
 * onCreateView, and onStart then reads the room, user and flags from the fragment arguments.
 * Report choices go through sendReportWithType; blocking asks for confirmation, and its success
 * dialog ends the call through stopConversation.
 */
package org.bradarex.apprtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.it7.sexychat.Common;
import com.it7.sexychat.R;

/**
 * Fragment for video call control.
 */
public class CallFragment extends Fragment {
  private View controlView;
  private TextView usernameTextView;
  private ImageButton toggleMuteButton;
  private ImageButton reportButton;
  private RelativeLayout stopLayout;
  private LinearLayout callingLayout;
  /**
   * Set in onAttach from the host activity; every hang-up and mic toggle goes through it.
   */
  private OnCallEvents callEvents;
  /**
   * Stays true unless the arguments carry a VIDEO_CALL flag.
   */
  private boolean videoCallEnabled = true;

  private String chatId;
  private String currentChatUserId;
  /**
   * Empty until onStart copies the USERNAME argument into it and into usernameTextView.
   */
  private String currentChatUsername = "";
  /**
   * Captured in onCreateView and used as the context for every dialog and for runOnUiThread.
   */
  private Activity mActivity;
  private Button stopButton;
  /**
   * Read in onStart to show or hide stopLayout.
   */
  private boolean isLiveChat;

  /**
   * Call control interface for container activity.
   */
  public interface OnCallEvents {
    public void onCallHangUp();
    public void onCaptureFormatChange(int width, int height, int framerate);
    /**
     * Returns the microphone state after toggling; true selects the audio_on icon.
     */
    public boolean onToggleMic();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  mActivity = getActivity(); 
	  // attachToRoot is false because the fragment framework adds the returned view to the
	  // container itself.
	  controlView = inflater.inflate(R.layout.fragment_call, container, false);

      // Create UI controls.
      usernameTextView = (TextView) controlView.findViewById(R.id.username);
      stopButton = (Button) controlView.findViewById(R.id.button_stop);
      toggleMuteButton = (ImageButton) controlView.findViewById(R.id.button_call_toggle_mic);
      reportButton = (ImageButton) controlView.findViewById(R.id.button_report);
      stopLayout = (RelativeLayout) controlView.findViewById(R.id.layout_stop);
      callingLayout = (LinearLayout) controlView.findViewById(R.id.calling_layout);
 
      TextView connectingTextView = (TextView) controlView.findViewById(R.id.connecting_textview);
      // Labels are fetched through Common.getString instead of being set as literals.
      stopButton.setText(Common.getString("Stop conversation"));
      connectingTextView.setText(Common.getString("Connecting to videochat"));
      
      
      // Add buttons click events.
      
      stopButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          stopConversation();
        }
      });
      
      toggleMuteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The icon follows the value the host returns, not a local flag, so the button cannot
            // drift from the real mic state.
            boolean enabled = callEvents.onToggleMic();
            toggleMuteButton.setImageResource(enabled ? R.drawable.audio_on : R.drawable.audio_off);
          }
        });



      return controlView;
  }
  
  
  @Override
  public void onStart() {
    super.onStart();

    // If there are no arguments, nothing below runs: the labels keep their defaults, stopLayout
    // keeps its layout visibility and the report button gets no listener.
    final Bundle args = getArguments();
    if (args != null) {
      this.chatId = args.getString("org.bradarex.apprtc.ROOMID");
      this.currentChatUserId = args.getString("org.bradarex.apprtc.USERID");
      this.currentChatUsername = args.getString("org.bradarex.apprtc.USERNAME");
      this.usernameTextView.setText(this.currentChatUsername);
      videoCallEnabled = args.getBoolean("org.bradarex.apprtc.VIDEO_CALL", true);
      
      // Defaults to false, so a missing flag hides the stop area.
      this.isLiveChat = args.getBoolean("org.bradarex.apprtc.ISLIVECHAT", false);

      // hide stop button in case is a regular chat
      if(this.isLiveChat == true) {
	      	this.stopLayout.setVisibility(View.VISIBLE);
	  }else{
	      	this.stopLayout.setVisibility(View.GONE);
	  }
      
      // Set here rather than in onCreateView because the block path reads the user id from the
      // final args captured by this listener.
      this.reportButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

        	  // The order matters: indices 0 to 3 are passed on as the report type and index 4
        	  // starts blocking.
        	  CharSequence[] reportOption = {
        			  	  Common.getString("Report spam"), 
        			  	  Common.getString("Report explicit images"), 
        			  	  Common.getString("Report explicit messages"), 
        			  	  Common.getString("Report fake profile"), 
        			  	  Common.getString("Block user")
              	  	  };
        	  
        	  AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
              builder.setTitle(Common.getString("Report user profile"));
              builder.setIcon(R.mipmap.ic_launcher);
        	  builder.setItems(reportOption, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	      // The 'which' argument contains the index position
        	      // of the selected item
        	    	switch(which) {
	        	    	// For example, choosing "Report fake profile" gives which = 3 and calls
	        	    	// sendReportWithType(3).
	        	    	case 0: case 1: case 2: case 3:
	        	    		sendReportWithType(which);
	        	    		break;
	        	    	case 4: 
	        	    		//block user 
	        	    		mActivity.runOnUiThread(new Runnable(){
	        	    			public void run(){
	        	    				/* Confirmation dialog */
	        	    				AlertDialog alert = new AlertDialog.Builder(mActivity).create();
	         	    		        alert.setTitle(Common.getString("Block user"));
	         	    		        alert.setMessage(Common.getString("Do you really want to block this user. This action can't be canceled. If you continue the user won't be able to bother you anymore."));
	         	    		        alert.setIcon(R.drawable.cell_block);
	         	    		        alert.setButton(AlertDialog.BUTTON_NEGATIVE, Common.getString("Cancel"), new DialogInterface.OnClickListener() {
	         	    		            public void onClick(DialogInterface dialog, int which) {
	         	    		                return;
	         	    		            } 
	         	    		        }); 
	         	    		        alert.setButton(AlertDialog.BUTTON_POSITIVE, Common.getString("Confirm and block"), new DialogInterface.OnClickListener() {  
	         	    		            public void onClick(DialogInterface dialog, int which) {
	      	    		          				try {
	      	    										
	      	    		          					// Reads the same USERID key that onStart stored in
	      	    		          					// currentChatUserId. The Runnable shows a success
	      	    		          					// dialog whose Continue button ends the call.
	      	    		          					Common.doBlockUser(mActivity, args.getString("org.bradarex.apprtc.USERID"),new Runnable() {
	       	    		  	      						 public void run() {
	       	    		        	    					try {
	       	    		        	    						AlertDialog alertSuccess = new AlertDialog.Builder(mActivity).create();
	       	    		        	    				        alertSuccess.setTitle(Common.getString("Success!"));
	       	    		        	    				        alertSuccess.setMessage(Common.getString("This user has been blocked, he won't be able to bother you anymore."));
	       	    		        	    				        alertSuccess.setButton(AlertDialog.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
	       	    		        	    				            public void onClick(DialogInterface dialog, int which) {
	       	    		        	    				            	stopConversation();
	       	    		        	    				                return;
	       	    		        	    				            } 
	       	    		        	    				        });
	       	    		        	    				        alertSuccess.show();
	       	    		        	    					} catch (Exception e) { 
	       	    		        	    						Common.log("ERROR: " + e.toString());
	       	    		        	    					 }
	       	    		        	    				}
	      	    		          					  
	      	    		          				  });
	      	    		          				} catch (Exception e) {
	      	    										e.printStackTrace();
	      	    								  }
	         	    		                return;
	         	    		            } 
	         	    		        }); 
	         	    		        
	         	    		        alert.show(); 
	        	    			}
	        	    		});
	        	    		
	        	    		break;
        	    	}
        	    }
        	  });
        	  AlertDialog dialog = builder.create();
        	  dialog.show();
          }
        });
      
    }
  }

  /**
   * Hides the connecting indicator; the host decides when the call is established enough to call
   * this.
   */
  public void hideCallingIndicator() {
	  
	callingLayout.setVisibility(View.GONE);
	  
  }
  
  /**
   * Hang-up is left to the host activity; this fragment does not close the connection itself.
   */
  private void stopConversation() {
	  this.callEvents.onCallHangUp();
  }
  

  /**
   * type is the report dialog index, 0 to 3.
   */
  public void sendReportWithType(final int type) {

	// Posting to the UI thread lets callers on any thread use this, since the Runnable below
	// builds dialogs.
	mActivity.runOnUiThread(new Runnable(){
		
		
		public void run(){
		    try {
		    	
		    	// Uses currentChatUserId from onStart. The Runnable shows a success dialog whose
		    	// only button closes it.
		    	Common.doReportUser(mActivity, currentChatUserId,type, new Runnable() {
  					public void run() {
  	    					try {
  	    						AlertDialog alert = new AlertDialog.Builder(mActivity).create();
  	    				        alert.setTitle(Common.getString("Success!"));
  	    				        alert.setMessage(Common.getString("Your report has been sent successfully."));
  	    				        alert.setButton(AlertDialog.BUTTON_POSITIVE, Common.getString("Continue"), new DialogInterface.OnClickListener() {
  	    				            public void onClick(DialogInterface dialog, int which) {
  	    				                return;
  	    				            } 
  	    				        });
  	    				        alert.show();
  	    					} catch (Exception e) { 
  	    						Common.log("ERROR: " + e.toString());
  	    					 }
  	    				}
		    	});
		    	
		    } catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // This cast throws ClassCastException if the host activity does not implement OnCallEvents.
    // onAttach runs before onCreateView, so callEvents is set before any button can be clicked.
    callEvents = (OnCallEvents) activity;
  }
}
