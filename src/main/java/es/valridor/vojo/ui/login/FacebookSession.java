/*
 * Wraps a single shared Facebook session to post a link to the user's feed and to sync the user's
 * friend list into local Friend records. Both public entry points follow one staged pattern. If no
 * session is open, they register a one-shot session callback, start a login and call themselves
 * again once the session opens. If the session lacks the needed permission, they request it and
 * call themselves again from the permission callback. Only when the permission is present do they
 * send the Graph request asynchronously, reporting the result to a listener.
 */
package es.valridor.vojo.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import es.valridor.facebooklib.AbstractFacebookSession;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.lib.util.TLog;
import es.valridor.vojo.model.Friend;
import es.valridor.vojo.requests.UserInfoFBRequest;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public class FacebookSession extends AbstractFacebookSession {

	/**
	 * Request code attached to the permission requests made by shareOnFacebook and getFriends, so
	 * the hosting activity's result can be matched to them.
	 */
	public final static int REQUEST_CODE_PUBLISH_PERMISSION = 20100;
	

	/**
	 * Read permissions asked for on every login started here; the anonymous subclass's instance
	 * initializer fills the list once, when the class loads.
	 */
	public final static List<String> permissions = new ArrayList<String>() {

		private static final long serialVersionUID = 9063802902548445560L;
		
		{
			add("email");
			add("public_profile");
			add("user_friends");
			add("user_hometown");
		}
	};
	/**
	 * Checked with isLoggedWithPermission before posting to the feed.
	 */
	private static final List<String> PUBLISH_ACTION_PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Checked before reading the friend list; it is also among the login permissions, so a login
	 * that grants everything skips the extra request.
	 */
	private static final List<String> FRIENDS_ACTION_PERMISSIONS = Arrays.asList("user_friends");
	
	/**
	 * The failure codes this class creates itself are -1 for an exception while handling a
	 * response, -2 for a refused permission and -3 for a session that did not open; any other code
	 * passed to a listener comes from Facebook's error response.
	 */
	public final static int ERROR_OK = 200;
	public final static int ERROR_PUBLISHING = 1;
	public final static int ERROR_UNEXPECTED = 2;
	public final static int ERROR_MUST_BE_WHITELIST = 3;
	public final static int ERROR_REQUEST_LIMIT = 4;
	public final static int ERROR_UNAUTHORIZED_IP = 5;
    public final static int ERROR_INVALID_URL = 1500;

	public final static int ERROR_BAD_USER = 240;
	public final static int ERROR_BAD_PERMISSIONS = 200;
    public final static int ERROR_STATUS_DUPLICATED = 500;

	/**
     * Estado de la sesión (singleton)
     */
    private final static FacebookSession me = new FacebookSession();
    

    /**
     * Returns the one instance created when the class loads.
     */
    public static FacebookSession getInstance() {    	
    	return me;
    }

    public interface FacebookShareListener {
    	public void onShareFacebookSuccess();
    	public void onShareFacebookFailure(int errorCode, String errorMessage);
    }
    
    /**
     * Método para solicitar compartir un "estado" en Facebook, que saldrá publicado en el "muro" del
     * usuario
     * 
     * @param act Actividad de lanzamiento
     * @param message mensaje del estado
     * @param listener Escuchador con callbacks para indicar el resultado del proceso
     */
    public void shareOnFacebook(final Activity act, final String title, final String description, final String message, final String pictureURL, 
    		final FacebookShareListener listener) {    	
    	
    	// First stage, no open session: the callback unregisters itself in every outcome except
    	// onSessionState, so a later login does not run this share a second time.
    	if (!isLoggedIn()) {

    		registerCallback(new ISessionCallback() {

                @Override
                public void onSessionState(SessionState state) {
                }

                @Override
                public void onException(Exception exception) {
                    unregisterCallback(this);
                    if (listener != null) {
                        listener.onShareFacebookFailure(-3, "session not opened");
                    }
                }

                @Override
                public void onSessionOpened(Session s) {
                    unregisterCallback(this);
                    shareOnFacebook(act, title, description, message, pictureURL, listener);
                }

                @Override
                public void onSessionNotOpened(SessionState state) {
                    unregisterCallback(this);
                    if (listener != null) {
                        listener.onShareFacebookFailure(-3, "session not opened");
                    }
                }

            });
    		// A stored session is tried first; interactive login with the read permissions starts
    		// only if that yields no session or one that is not OPENED. The callback above is
    		// registered before either attempt, so it is in place whichever one opens the session.
    		Session s = FacebookSession.getInstance().attemptOfflineLogin(act);
    		if (s==null || s.getState()!=SessionState.OPENED){
	    		attemptLogin(act, permissions);
    		}
    		
    	} else if (!FacebookSession.this.isLoggedWithPermission(PUBLISH_ACTION_PERMISSIONS)) {
    		
    		// Second stage, logged in without publish_actions: the permission is requested through
    		// the active session.
    		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(act,PUBLISH_ACTION_PERMISSIONS);
    		newPermissionsRequest.setRequestCode(REQUEST_CODE_PUBLISH_PERMISSION);
    		newPermissionsRequest.setCallback(new Session.StatusCallback(){

				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					// On success this calls shareOnFacebook again, which now reaches the publish
					// branch; otherwise the failure is -2 with the exception message or, when
					// there is no exception, the session state.
					if (session.isOpened() && isSubsetOf(PUBLISH_ACTION_PERMISSIONS, Session.getActiveSession().getPermissions())) {    
                        shareOnFacebook(act, title, description, message, pictureURL, listener);

                    } else {
						String errorMsg = exception==null? "not logged. state: "+state : exception.getMessage();
		    			if (listener!=null) listener.onShareFacebookFailure(-2,errorMsg);						
					}
				}
    			
    		});
    		Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
    		
    	} else if (this.isLoggedWithPermission(PUBLISH_ACTION_PERMISSIONS)) {    		
			this.publish(act, title, description, message, pictureURL, listener);    			
    	} 
    }
    
    /**
     * Publicación del estado en la cuenta de Facebook del usuario
     * @param act actividad de lanzamiento
     * @param message mensaje
     */
    private void publish(final Activity act, final String title, final String description, final String message, final String pictureURL, final FacebookShareListener listener) {
    	Request.Callback callback= new Request.Callback() {
    		
            @Override
            public void onCompleted(Response response) {
            	
            	try {
	            	FacebookRequestError error = response.getError();
	            	if (error==null) {
	            		
	            		// The returned id is not kept; JSONObject.getString throws when the key is
	            		// missing, which turns a reply without an id into a -1 failure instead of
	            		// a success.
	            		if (response.getGraphObject()!=null)
	            			response.getGraphObject().getInnerJSONObject().getString("id");
	            		if (listener!=null) listener.onShareFacebookSuccess();
	            		
	            	} else {
	            		if (listener!=null) listener.onShareFacebookFailure(error.getErrorCode(),error.getErrorMessage());
	            	}
	            	
            	} catch (Exception e) {
            		TLog.i("FB","JSON error:"+e);
            		e.printStackTrace();

                    // Any exception thrown while handling the response becomes code -1, with the
                    // exception's text as the message.
                    if (listener!=null) listener.onShareFacebookFailure(-1, e.toString()==null? "null" : e.toString());
            	}   		
            }
        };

        // Feed post fields: the caller's title becomes name, description and message come from the
        // caller, and caption and link come from app strings; picture is added only for a
        // non-empty URL, so both null and "" leave it out.
        Bundle params = new Bundle();
        params.putString("name", title);
        params.putString("caption", act.getString(R.string.share_fb_caption));
        params.putString("description", description);
        params.putString("link", act.getString(R.string.share_fb_link));
		params.putString("message", message);
        if (!TextUtils.isEmpty(pictureURL)) {
            params.putString("picture", pictureURL);
        }

        // POST to me/feed on the active session; executeBatchAsync sends it in the background and
        // runs the callback when it completes.
        Request request = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, callback);
		Request.executeBatchAsync(request);
    }

    /**************************************************************************************************************************************
     * 
     * Obtención de amigos de Facebook
     * 
     **************************************************************************************************************************************/
    
    public interface FacebookFriendsListener {
		public void onFriendsFacebookSuccess();
		public void onFriendsFacebookFailure(int errorCode, String errorMessage);
		public void onSessionState(SessionState state);
    }

    /**
     * Follows the same staged pattern as shareOnFacebook and ends in a GET of me/friends whose
     * entries update the local Friend table. requestCode is only carried through the repeated
     * calls; the permission request itself uses REQUEST_CODE_PUBLISH_PERMISSION.
     */
    public void getFriends(final Activity activity,final int requestCode, final FacebookFriendsListener listener)
    {
        // For a registered user with no open session, a stored session is tried silently first;
        // the isLoggedIn test below then decides whether an interactive login is still needed.
        if (VojoApp.isRegistered()&&!FacebookSession.getInstance().isLoggedIn()){
            FacebookSession.getInstance().attemptOfflineLogin(activity);
        }

        if(!isLoggedIn()) {

            // Same one-shot callback as in shareOnFacebook: it unregisters itself and either calls
            // getFriends again or reports -3.
            registerCallback(new ISessionCallback() {

                @Override
                public void onSessionState(SessionState state) {

                }

                @Override
                public void onException(Exception exception) {
                    unregisterCallback(this);
                    if (listener != null) {
                        listener.onFriendsFacebookFailure(-3, "session not opened");
                    }
                }

                @Override
                public void onSessionOpened(Session s) {
                    unregisterCallback(this);
                    getFriends(activity, requestCode, listener);
                }

                @Override
                public void onSessionNotOpened(SessionState state) {
                    unregisterCallback(this);
                    if (listener != null) {
                        listener.onFriendsFacebookFailure(-3, "session not opened");
                    }
                }
            });
            attemptLogin(activity, permissions);
        } else if(!FacebookSession.this.isLoggedWithPermission(FRIENDS_ACTION_PERMISSIONS)) {
            // Missing user_friends is requested through the active session; the callback calls
            // getFriends again on success or reports -2.
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity,FRIENDS_ACTION_PERMISSIONS);
            newPermissionsRequest.setRequestCode(REQUEST_CODE_PUBLISH_PERMISSION);
            newPermissionsRequest.setCallback(new Session.StatusCallback(){
                @Override
                public void call(Session session, SessionState state,
                                 Exception exception) {
                    if (session.isOpened() && isSubsetOf(FRIENDS_ACTION_PERMISSIONS, session.getPermissions())) {
                        getFriends(activity, requestCode, listener);
                    } else {
                        String errorMsg = exception==null? "not logged. state: "+state : exception.getMessage();
                        if (listener!=null) listener.onFriendsFacebookFailure(-2,errorMsg);
                    }
                }
            });
            Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
        } else if(this.isLoggedWithPermission(FRIENDS_ACTION_PERMISSIONS)) {
            Request.Callback callback= new Request.Callback() {

                @SuppressWarnings("unchecked")
                @Override
                public void onCompleted(Response response) {

                    try {
                        FacebookRequestError error = response.getError();

                        if (error==null) {
                            // Each element of the data array is one friend; a missing name or id
                            // reads as "unknown", and a missing installed flag reads as false.
                            GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
                            GraphObjectList<GraphObject> data = multiResult.getData();

                            for(GraphObject graphObject:data){
                                JSONObject jsonObject = graphObject.getInnerJSONObject();
                                String name = jsonObject.optString("name","unknown");
                                String id = jsonObject.optString("id","unknown");
                                boolean installed = jsonObject.optBoolean("installed",false);

                                // Unknown id: the profile is fetched with UserInfoFBRequest and
                                // saved, marked as a friend, when that succeeds; a failed fetch
                                // saves nothing.
                                Friend friend = Friend.getByFacebookId(id);
                                if (friend==null){
                                    new UserInfoFBRequest(activity,id){
                                        @Override
                                        protected void onSuccess(Friend result) {
                                            result.friend = true;
                                            result.save();
                                        }
                                        @Override
                                        protected void onFailed(RequestResult result) {

                                        }
                                    }.execute(false);
                                }else if (!friend.friend||friend.installed!=installed||!friend.name.equals(name)){
                                    friend.friend = true;
                                    friend.name = name;
                                    friend.installed=installed;
                                    friend.updateByFacebookId();
                                }

                            }
                            // Success is reported once every entry in the list has been handled.
                            if (listener!=null) listener.onFriendsFacebookSuccess();

                        } else {
                            if (listener!=null) listener.onFriendsFacebookFailure(error.getErrorCode(),error.getErrorMessage());
                        }

                    } catch (Exception e) {
                        TLog.i("FB","JSON error:"+e);
                        if (listener!=null) listener.onFriendsFacebookFailure(-1, e.toString()==null? "null" : e.toString());
                    }
                }
            };

            Bundle params = new Bundle();
            params.putString("fields", "id,name,picture,installed");

            Request request = new Request(Session.getActiveSession(), "me/friends", params, HttpMethod.GET, callback);
            Request.executeBatchAsync(request);
        }
    }

    /**************************************************************************************************************************************
     * 
     * Métodos útiles de ayuda para determinar si la sesión actual es válida
     * 
     **************************************************************************************************************************************/

    /**
     * Determina si hay una sesión de Facebook abierta (logged) y si los permisos del usuario son suficientes.
     * 
     * @return true si el usuario ha dado permiso a nuestra APP
     */
    private boolean isLoggedWithPermission(Collection<String> permissions) {
        // True only when a session is open and every permission in the given collection is among
        // the active session's permissions.
        return (isLoggedIn() && this.isSubsetOf(permissions, Session.getActiveSession().getPermissions()));
    }

    /**
     * Comprueba que todos los permisos requeridos existen en el conjunto
     * de permisos dado
     *
     * @param subset El conjunto de permisos a comprobar si son subset de otro conjunto.
     * @param superset La super-set contra el que se comprueba.
     * @return if el primer conjunto de permisos está en el segundo conjunto.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        // Returns false at the first missing permission, and an empty subset gives true. Example:
        // the subset [publish_actions] checked against [email, public_profile] fails on its only
        // element and returns false.
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }


}
