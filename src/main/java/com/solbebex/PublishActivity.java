/*
 * Lets a user write a task post (content, reward, contact and one of seven categories) and sends
 * it to a server over a plain socket, together with the user id, coordinates and circle id passed
 * in by the caller. onCreate reads the server address and the intent extras, wires up the buttons,
 * and makes the seven checkboxes act as a single choice. Pressing submit runs SendPublishData on a
 * new thread. That method validates the input through SubmitCheck, connects, exchanges a request
 * line, a serialized string array and reply lines, and returns a code that is handled on the UI
 * thread. The screen always closes through finishback or jumpback, so the caller gets result 6
 * after a successful post and 99 otherwise.
 */
package com.solbebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.util.ipsetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class PublishActivity extends Activity 
{	
	/**内容，任务赏金，联系方式**/
	private EditText edTxt_Content, task_price, task_contact;
	/**发送、取消及返回按钮**/
	private ImageButton btn_submit, btn_cancel,publishgoback;	
	/**存放经纬度、用户id以及圈子id**/
	private double latitude,longtitude;
	/**
	 * Sender id from the "userid" extra, or 0 when the caller passed none; it is sent as the first
	 * element of the post.
	 */
	private int userid;
	/**
	 * Circle id from the "commid" extra, or null when it is absent; it is sent unchanged as the
	 * last array element.
	 */
	private String commid;
	/**服务器的ip及端口**/
	String serveraddress;
    /**
     * Both are read once in onCreate and used only when SendPublishData builds the socket address.
     */
    int port;		
	/**
	 * Category choices: their listeners keep at most one box checked, and the checked box's index
	 * becomes the type code "1" to "7" in the post.
	 */
	private CheckBox task_type1,task_type2,task_type3,task_type4,task_type5,task_type6,task_type7;
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window feature requests
        // once the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.publishlayout);
        
        //获取服务器的IP和端口
        ipsetting IP = new ipsetting();
        serveraddress = IP.getaddress();
        port = IP.getport();
        //获取控件
        edTxt_Content=(EditText)findViewById(R.id.task_content);
        task_price = (EditText)findViewById(R.id.task_price);
        task_contact=(EditText)findViewById(R.id.task_contact);
        btn_submit=(ImageButton)findViewById(R.id.task_submit);
        btn_cancel=(ImageButton)findViewById(R.id.task_cancel);
        publishgoback= (ImageButton)findViewById(R.id.publishgoback);
        task_type1=(CheckBox)findViewById(R.id.task_type1);
        task_type2=(CheckBox)findViewById(R.id.task_type2);
        task_type3=(CheckBox)findViewById(R.id.task_type3);
        task_type4=(CheckBox)findViewById(R.id.task_type4);
        task_type5=(CheckBox)findViewById(R.id.task_type5);
        task_type6=(CheckBox)findViewById(R.id.task_type6);
        task_type7=(CheckBox)findViewById(R.id.task_type7);
        // Category 7 starts out selected, so a post made without touching the boxes is sent as
        // type "7".
        task_type7.setChecked(true);
        //获取传入的信息
        Intent intent = this.getIntent();
       
        userid = intent.getIntExtra("userid", 0);
        // Missing coordinates default to 0, which SendPublishData treats as not located and
        // refuses to send.
        latitude=intent.getDoubleExtra("lati", 0);
        longtitude=intent.getDoubleExtra("long", 0);
        commid=intent.getStringExtra("commid");
        //设定按键响应
        //提交发布
       btn_submit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				// 网络操作在后台线程里进行，结果交回界面线程
				new Thread(new Runnable() {
					public void run()
					{
						//发送内容至服务器
						int i = SendPublishData();
						// Results are handled on the UI thread so the code can show toasts and
						// finish the activity. A return of 2 matches neither branch, so only
						// SubmitCheck's own toast appears. A return of 0 after the location or
						// connection toast adds a second "发布失败" toast.
						runOnUiThread(new Runnable() {
							public void run()
							{
								//发送成功
								if(i==1)
								{
									Toast.makeText(PublishActivity.this, "圈圈发布成功！", Toast.LENGTH_SHORT).show();
									finishback();
								}
								else if(i==0)
									//发送失败
									Toast.makeText(PublishActivity.this, "发布失败！", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
			}
		});
       //取消发布
       btn_cancel.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) 
  			{
  				
  				// Takes the same path as the top back button and the back key: result 99 and
  				// nothing is sent.
  				jumpback();
  			}
		});
       //顶部返回
       publishgoback.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) 
  			{
  				
  				jumpback();
  			}
		});
      //复选框事件监听
      task_type1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
    	    	 
            // All seven listeners follow this pattern: checking a box clears the other six. The
            // box that was checked before gets its listener called with isChecked false, which
            // does nothing, so the listeners cannot loop. Unchecking the current box is not
            // blocked, so all seven can end up clear; SendPublishData then falls back to "7".
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                   
                if (isChecked){  
                  task_type1.setChecked(true);     
                  task_type2.setChecked(false);
                  task_type3.setChecked(false);
                  task_type4.setChecked(false);
                  task_type5.setChecked(false);
                  task_type6.setChecked(false);
                  task_type7.setChecked(false);
                }  
            }  
      }); 
      task_type2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
   	    	 
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                 
              if (isChecked){  
                task_type2.setChecked(true);     
                task_type1.setChecked(false);
                task_type3.setChecked(false);
                task_type4.setChecked(false);
                task_type5.setChecked(false);
                task_type6.setChecked(false);
                task_type7.setChecked(false);
              }  
          }  
    });
      task_type3.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
   	    	 
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                 
              if (isChecked){  
                task_type3.setChecked(true);     
                task_type2.setChecked(false);
                task_type1.setChecked(false);
                task_type4.setChecked(false);
                task_type5.setChecked(false);
                task_type6.setChecked(false);
                task_type7.setChecked(false);
              }  
          }  
    });
    task_type4.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
	    	 
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                
             if (isChecked){  
               task_type4.setChecked(true);     
               task_type2.setChecked(false);
               task_type1.setChecked(false);
               task_type3.setChecked(false);
               task_type5.setChecked(false);
               task_type6.setChecked(false);
               task_type7.setChecked(false);
             }  
         }  
  });
    task_type5.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
	    	 
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                
             if (isChecked){  
               task_type5.setChecked(true);     
               task_type2.setChecked(false);
               task_type1.setChecked(false);
               task_type4.setChecked(false);
               task_type3.setChecked(false);
               task_type6.setChecked(false);
               task_type7.setChecked(false);
             }  
         }
   });
    task_type6.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
	    	 
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                
             if (isChecked){  
               task_type6.setChecked(true);     
               task_type2.setChecked(false);
               task_type1.setChecked(false);
               task_type4.setChecked(false);
               task_type5.setChecked(false);
               task_type3.setChecked(false);
               task_type7.setChecked(false);
             }  
         }
   });
    task_type7.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){  
	    	 
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                
             if (isChecked){  
               task_type7.setChecked(true);     
               task_type2.setChecked(false);
               task_type1.setChecked(false);
               task_type4.setChecked(false);
               task_type5.setChecked(false);
               task_type6.setChecked(false);
               task_type3.setChecked(false);
             }  
         }
   });
	 
		}
    
    //处理后退事件，按不提交返回
    @Override
  	public void onBackPressed() 
  	{
  		// Replaces the default back behaviour so the caller gets result code 99 instead of the
  		// default canceled result.
  		jumpback();
  	}
    //提交成功返回，传回返回码6
    public void finishback()
    {
    	Intent intent = new Intent();
  		// 6 tells the caller the post was accepted; the intent carries no extras.
  		setResult(6, intent);
  		this.finish();
    }
   //不提交返回，传回返回码99
    public void jumpback()
    {
    	Intent intent = new Intent();
  		// 99 means the screen was left without a successful post, whether by cancel, the top back
  		// button or the back key.
  		setResult(99, intent);
  		this.finish();
    }
    
    /**
     * Called from the worker thread, so its messages go through showToast. The checks stop at the
     * first failure: empty content first, then a reward longer than 12 units as counted by
     * length(). Content made only of spaces is not empty, so it passes.
     */
    private boolean SubmitCheck()
    {
    	boolean AllCheck =false;
    	
    	if (edTxt_Content.getText().toString().equals(""))
    		showToast("内容不能为空！", Toast.LENGTH_SHORT);
    	else if(length(task_price.getText().toString())>12)
    	{
    		showToast("报酬最长为6个汉字或者12个英文字符", Toast.LENGTH_SHORT);
    	
    	}
    	else
    		AllCheck = true;
    	return AllCheck;
    }

    /**
     * Returns 1 when the server answers the post with a line other than "0", 0 when locating,
     * connecting or sending fails or the server gives no such answer, and 2 when SubmitCheck rejects
     * the input; SubmitCheck has already shown its own toast for 2, so onClick shows nothing more.
     */
    private int SendPublishData()
    {
    	// Stays 0 unless the server's final reply sets it to 1.
    	int a=0;
    	//合法性检测，检测数据的合法性，判断是否符合格式。
    	if(!SubmitCheck())
    		return 2;
    	SocketAddress add = new InetSocketAddress(serveraddress, port);
    	Socket socket;   	
    	try 
    	{
      	  // Both coordinates must be greater than 1. The 0 defaults for missing extras fail this
      	  // test; for example, lati 0 with long 116.4 is refused. Any position with a latitude or
      	  // longitude at or below 1 is refused the same way.
      	  if(latitude>1&&longtitude>1)
      	  {      			 	 		  
      		  	 socket = new Socket();
      			 // Waits at most 2000 ms for the connection; a timeout or a refusal falls into the
      			 // catch below and returns 0.
      			 socket.connect(add, 2000);
      	  } 
      	  else
      	  {
      		showToast("您尚未定位，不能发布圈圈，请检查GPS设置。", Toast.LENGTH_SHORT);
      		
      		return 0;
      	  }	
      	 
      }   
      catch (Exception e) 
      {
      	 
      	showToast("无法和服务器连接，请您检查网络连接。", Toast.LENGTH_LONG);
      	return 0;
      }
      

    	try 
    	{
    				 
        	 // Autoflush sends each println at once, so the request line reaches the server before
        	 // the first readLine blocks.
        	 PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),true);
        	 // The exchange runs in this order: this command line, one reply line, the serialized
        	 // array, then a final reply line that decides the result. The first reply is read,
        	 // but its value is never checked.
        	 out.println("request post msg cat comm");
        	 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        	 String input = in.readLine();   	
        	 String price_sub,contact_sub,type_sub;
        	 
        	 
         	//如果未填写报酬则默认为免费
          	 if(task_price.getText().toString().length()==0)
       			 price_sub = "免费";
          	 else
       			 price_sub = task_price.getText().toString();
     			
          	 //联系方式 
          	 contact_sub= task_contact.getText().toString(); 
          	 
             //类型选择
            if(task_type1.isChecked())
           	 type_sub="1";
            else if(task_type2.isChecked())
          	 type_sub="2";
            else if(task_type3.isChecked())
          		 type_sub="3";
           else if(task_type4.isChecked())
            	 type_sub="4";
            else if(task_type5.isChecked())
             	 type_sub="5";
           else if(task_type6.isChecked())
             	 type_sub="6";
           else if(task_type7.isChecked())
            	 type_sub="7";
           else
           	type_sub="7";
        	
        	//以上信息发至服务器
        	String[] PublishData={String.valueOf(userid),edTxt_Content.getText().toString(),
      				String.valueOf(latitude),String.valueOf(longtitude),price_sub,
      				contact_sub,type_sub,commid
      				};
      		// The Java-serialized array goes out on the same socket stream as the text line. Its
      		// order is fixed: user id, content, latitude, longitude, reward, contact, type, circle
      		// id, all as strings. For example, user 12 at 30.5/114.3 with an empty reward and no
      		// box checked sends {"12", content, "30.5", "114.3", "免费", contact, "7", commid}.
      		ObjectOutputStream obj_out = new ObjectOutputStream(socket.getOutputStream());
        			obj_out.writeObject(PublishData);
        	
        			// Only an answer other than "0" leads to a return of 1; no answer or an exception
        			// before this point leaves a at 0.
        			input = in.readLine();
        			
        			if(input != null && !input.equals("0"))
        				a=1;
        	
            		out.close();
            		in.close();
              		   		
            		socket.close();
        			
    	}
      catch(Exception e)
      {
    	  // A failure after connecting leaves a at 0 and is only logged; no toast comes from here,
    	  // so the user sees just the "发布失败" toast from onClick.
    	  Log.e("", e.toString());
       	} 
      finally
      {
    	  // 出错时也关闭套接字连接
    	  try
    	  {
    		  // Runs on every path once the socket exists, including after the try block has
    		  // already closed it; closing a closed socket has no effect.
    		  socket.close();
    	  }
    	  catch(Exception e)
    	  {
    		  Log.e("", e.toString());
    	  }
      }
      
    	return a;
    	
   
    }
    
    // 在界面线程上显示提示
    private void showToast(final String text, final int duration)
    {
    	// Posts the toast to the UI thread so this can be called from the worker thread; the toast
    	// appears after the UI thread's current work, not at once.
    	runOnUiThread(new Runnable() {
    		public void run()
    		{
    			Toast.makeText(PublishActivity.this, text, duration).show();
    		}
    	});
    }
    
  //字符数。区分汉字和英文字符
    public int length(String value) 
    {  
    	int valueLength = 0;  
    	// Each character from U+0391 to U+FFE5 counts as 2 and every other character as 1. This
    	// range covers CJK ideographs and full-width punctuation, but also Greek and Cyrillic
    	// letters.
    	String chinese = "[\u0391-\uFFE5]";  
    	    /* 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1 */  
    	for (int i = 0; i < value.length(); i++) 
    	{  
    		/* 获取一个字符 */  
    		String temp = value.substring(i, i + 1);  
    	    /* 判断是否为中文字符 */  
    	    if (temp.matches(chinese)) 
    	    {  
    	        /* 中文字符长度为2 */  
    	        valueLength += 2;  
    	    } 
    	    else 
    	    {  
    	    	/* 其他字符长度为1 */  
    	        valueLength += 1;  
    	    }  
    	  }  
    	    // For example, "50元" gives 1+1+2 = 4. Six Chinese characters give 12, which
    	    // SubmitCheck still accepts, while seven give 14 and are rejected. An empty string
    	    // gives 0.
    	    return valueLength;  
    	} 
}
