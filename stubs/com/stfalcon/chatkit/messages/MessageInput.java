// Stand-in for ChatKit's MessageInput (library not served by any registry): an attach button, a text field and a send button, reporting to the app's listeners.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {

    /** The app sends the text; returning true clears the field. */
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface TypingListener {
        void onStartTyping();

        void onStopTyping();
    }

    private static final long TYPING_TIMEOUT_MS = 1500;
    private final EditText editText;
    private final ImageButton sendButton;
    private final ImageButton attachmentButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTyping = this::stopTyping;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private boolean typing;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In this stub the XML attributes reach only LinearLayout, and the attach button is always
     * shown. ChatKit hides that button unless showAttachmentButton is set, and it reads its hint,
     * icons and typing delay from attributes.
     */
    public MessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        attachmentButton = new ImageButton(context);
        attachmentButton.setImageResource(android.R.drawable.ic_input_add);
        attachmentButton.setContentDescription("Attach");
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        });
        addView(attachmentButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setHint("Type a message");
        editText.setMaxLines(5);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        sendButton = new ImageButton(context);
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        sendButton.setContentDescription("Send");
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(editText.getText())) editText.setText("");
        });
        addView(sendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(isEnabled() && s.toString().trim().length() > 0);
                if (count > 0 && typingListener != null) {
                    if (!typing) {
                        typing = true;
                        typingListener.onStartTyping();
                    }
                    handler.removeCallbacks(stopTyping);
                    handler.postDelayed(stopTyping, TYPING_TIMEOUT_MS);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void stopTyping() {
        if (typing) {
            typing = false;
            if (typingListener != null) typingListener.onStopTyping();
        }
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public void setTypingListener(TypingListener typingListener) {
        this.typingListener = typingListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        attachmentButton.setEnabled(enabled);
        sendButton.setEnabled(enabled && editText.getText().toString().trim().length() > 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(stopTyping);
        super.onDetachedFromWindow();
    }
}
