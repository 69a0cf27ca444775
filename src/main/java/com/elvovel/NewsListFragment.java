package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.news.GetListFanscup;
import com.elvovel.model.NewsItem;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.NewsAdapter;
import com.elvovel.widget.OnAdapterBoundsListener;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.banner.RevMobBanner;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista de noticias. Todo el contenido de la lista se descarga vía API y se 
 * muestra en esta misma clase de forma nativa. Además entre las noticias se
 * van insertando bloques de la ROBA. Para gestionar todo se utiliza el
 * objeto  {@link CollectionInfo}y un {@link NewsAdapter}.
 *
 */
public class NewsListFragment extends FanscupFragment {

    
	/***************************************************************************
     * Attributes
     **************************************************************************/
	
	/** Banner de AdGage Roba (SmartAdServer) */
	private SASBannerView adGageRoba;     			
		
	/** Banner de AdMob Roba (AdMob o DFP) */		
	private AdView adMobView;                        	
	
	/** Banner de Revmob Roba */
	private RevMobBanner revMobRoba;
	
	/** Vista del banner publicitario (AdMob, AdGage o RevMob) */
	public View adView;
	
	/** Flag para saber si estamos actualizando la lista */
	private boolean updating = false;                                

	private ListView listView;
	private View listFooterView;
	private ProgressBar progressBar;    

	private CollectionInfo collectionInfo = new CollectionInfo(); 
	private NewsAdapter newsAdapter = new NewsAdapter();
	
	/**
	 * Comunicación al activity padre de la acción que se ha producido al
	 * pulsar sobre una de las noticias del listado.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = null;
	
	
	/** Necesitamos contabilizar cuantos pasos hacemos hasta el siguiente
	 * anuncio */
	private int stepsForNewsAds = 1;
	
	/** Necesitamos saber si tenemos algún anuncio pendiente de inserción en 
	 * el siguiente paso*/
	private boolean pendingAd = false;
	
	/**
	 * Listener que escucha cuando un elemento del listview es pulsado
	 */
	private AdapterView.OnItemClickListener itemClickListener = 
		new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clicks are only forwarded once onAttach has stored the host activity.
			if (onItemClickListener!=null) {
				onItemClickListener.onItemClick(parent, view, position, id);
			}
		}
	}; 
	
	
    /**
     * Listener que escucha cuando un elemento del newsAdapter es dibujado.
     * Gastamos esta escucha para scroll infinito.
     */
	private OnAdapterBoundsListener newsAdapterBoundsListener = 
		new OnAdapterBoundsListener() {
		
		@Override
		public void onLastItemView(BaseAdapter adapter) {
			int records = collectionInfo.getRecords();
			// The server's total counts news only, so the inserted ad rows are left out here.
			int items = 0;
			for (int i=0; i<newsAdapter.getCount(); i++)
				if (!NewsItem.AD.equals(newsAdapter.getArray().optJSONObject(i).optString("type"))) items++;
			
			// When every record reported by the server is already in the adapter, the loading
			// footer is removed and no further page is requested.
			if (items>=records) {
				if (listView!=null) {
					listView.removeFooterView(listFooterView);
				}
			} else { 
				if (items<records) {
					if (listView!=null) {
						// The check on the footer count avoids adding the same footer twice while
						// scrolling repeatedly reaches the last row.
						if (listView.getFooterViewsCount()==0) {
							listView.addFooterView(listFooterView);
						}
					}
				}
				// The next page number is derived from the last page stored by a successful
				// response. If that is page 2, page 3 is requested. The updating flag in
				// loadNewsPage keeps a second request from starting while this one is pending.
				loadNewsPage(collectionInfo.getCurrentLastPage()+1);
			}
		}
		

		/**
		 * Al visualizar el primer item no se carga ninguna página
		 */
		@Override
		public void onFirstItemView(BaseAdapter adapter) {
			
		}
	}; 
	
	
	
	/***************************************************************************
     * Getters
     **************************************************************************/

	public CollectionInfo getCollectionInfo() {
		return this.collectionInfo;
	}
	
	
	
	/***************************************************************************
     * Override of Fragment.
     **************************************************************************/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_list, container, false);
		listFooterView = inflater.inflate(R.layout.list_footer_progress, null);
		
		listView = (ListView) view.findViewById(R.id.list);
		// El footer se añade antes de asignar el adapter y se quita después
		listView.addFooterView(listFooterView, null, false);
		listView.setEmptyView(view.findViewById(R.id.empty));
		listView.setAdapter(newsAdapter);
		listView.removeFooterView(listFooterView);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(itemClickListener);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		// If a request started before the view existed, the view is created with the spinner
		// already showing.
		if (updating) {
			progressBar.setVisibility(View.VISIBLE);
			listView.getEmptyView().setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Ad views are only paused, resumed or destroyed when the app shows ads. In the ad-free
		// build they are never created.
		if (!FanscupActivity.thisAppIsAdFree()) {
			if (adMobView!=null) adMobView.resume();
		}
		
		// The news screen may have appended pages to the shared collection meanwhile.
		newsAdapter.notifyDataSetChanged();
		// Cargamos la primera página (si es necesario)
		if (newsAdapter.getCount()==0) {
			loadNewsPage(1);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (!FanscupActivity.thisAppIsAdFree()) {
			if (adMobView!=null) adMobView.pause();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (!FanscupActivity.thisAppIsAdFree()) {
			if (adMobView!=null) adMobView.destroy();
			if (adGageRoba!=null) adGageRoba.onDestroy();
		}
	}
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
	     
    	/* This makes sure that the container activity has implemented
	     * the callback interface. If not, it throws an exception */
	     try {
	    	 // The host activity must implement OnItemClickListener. Attaching to any other
	    	 // activity throws, so the forwarding in itemClickListener has a target.
	    	 onItemClickListener = (AdapterView.OnItemClickListener) activity;
	     } catch (ClassCastException e) {
	         throw new ClassCastException(activity.toString()
	                 + " must implement OnItemClickListener");
	     }
		
	     // The bounds listener is set on attach, so infinite scroll only starts once the fragment
	     // has a host.
	     newsAdapter.setOnAdapterBoundsListener(newsAdapterBoundsListener);
    }
	
	
	
	/***************************************************************************
     * Public methods
     **************************************************************************/

	/**
	 * Carga una página del listado de noticias
	 * @param page Página a cargar
	 * @return true si se ha lanzado la petición
	 */
	private boolean loadNewsPage(int page) {
		boolean ok = false;
		
		// Only one request runs at a time. Calls made while a response is pending return false and
		// do nothing.
		if (updating==false) {
			// Obtener tokens
			Session session = Session.getInstance();
			String token = session.getToken(getActivity());
			String siteId = session.getCurrentSiteId();
			
			if (token!=null || siteId!=null) {
				updating = true;
				
				// Only the first page shows the full-screen spinner and hides the empty view.
				// Later pages rely on the list footer instead.
				if (page==1) {
					if (progressBar!=null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					if (listView!=null) listView.getEmptyView().setVisibility(View.GONE);
				}
				
				GetListFanscup method = new 
					GetListFanscup(new ListListener(), 
							session.getToken(getActivity()), 
							page);
				AsyncTaskHelper.startMyTask(method);
				performAction(FanscupFragment.ACTION_SCROLL);
				
				ok = true;
			}
		}
		return ok;
	}
	
	public void initNewsRoba() {
		if (!FanscupActivity.thisAppIsAdFree()) {
			FanscupActivity activity = (FanscupActivity) getActivity();
			if (activity!=null && !activity.isFinishing()) {
				
				// Any server value not listed here falls back to AdMob.
				if (FanscupActivity.robaServer==FanscupActivity.AdServer.ADMOB) {
					initAdMobRoba(activity);
					
				} else if (FanscupActivity.robaServer==FanscupActivity.AdServer.REVMOB) {
					initRevMobRoba(activity);
					
				} else if (FanscupActivity.robaServer==FanscupActivity.AdServer.ADGAGE) {
					initAdGageRoba(activity);
					
				} else if (FanscupActivity.robaServer==FanscupActivity.AdServer.DFP) {
					initDFPRoba(activity);
					
				} else {
					// Por defecto, mostramos AdMob
					initAdMobRoba(activity);
				}
			}
		}
	}	
	
	/***************************************************************************
     * Ad initialization.
     **************************************************************************/
	
	private void initRevMobRoba(Activity activity) {
		// The RevMob banner is created once and reused on later calls.
		if (revMobRoba==null) {
			 revMobRoba = FanscupActivity.revmob
					 .createBanner(activity, 
					 FanscupActivity.ROBA_REVMOB_ID,  new NewsRevMobRobaAdsDelegate());
		}
		adView = revMobRoba;
	}
	
	private void initAdGageRoba(FanscupActivity activity) {
		// Create an instance of SASBannerView
		if (adGageRoba==null) {
			adGageRoba = new SASBannerView(activity.getBaseContext());
		}
			
		// The 300x250 dp medium rectangle is converted to pixels for this screen. At a density of
		// 2.0 it becomes 600x500 px.
		int wPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				300, getResources().getDisplayMetrics());
		int hPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				250, getResources().getDisplayMetrics());
		
		adGageRoba.setLayoutParams(new ViewGroup.LayoutParams(wPx, hPx));
		
		// Force activity to pass every one of its onLocationChanged messages to our view
		activity.setLocationListener(adGageRoba);

		adGageRoba.loadAd(FanscupActivity.ADGAGE_ROBA_SITE_ID, 
				FanscupActivity.ADGAGE_ROBA_PAGE_ID, 
				FanscupActivity.ADGAGE_ROBA_FORMAT_ID, 
				true, "", new SASAdView.AdResponseHandler() {
			@Override
			public void adLoadingCompleted(SASAdElement ele) {
				Log.i("[AdGageRoba]", "adLoadingCompleted");
			}
			
			@Override
			public void adLoadingFailed(Exception ele) {
				Log.i("[AdGageRoba]", "adLoadingFailed");
			}
		});
		
		adView = adGageRoba;
	}
	
	private void initDFPRoba(Activity activity) {
		// The previous AdMob view is destroyed before a new one replaces it, so the old banner's
		// resources are released.
		if (adMobView!=null) adMobView.destroy();
		
		adMobView = new AdView(activity);
		adMobView.setAdUnitId(FanscupActivity.ROBA_DFP_ID);
		adMobView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		
		// Parámetros de configuración para el targeting personalizado
		Bundle bundle = new Bundle();
		bundle.putString(
				FanscupActivity.CUSTOM_TARGETING_TEAM_KEY,
				FanscupActivity.CUSTOM_TARGETING_TEAM_VALUE);
		AdMobExtras extras = new AdMobExtras(bundle);
		AdRequest adRequest  = new AdRequest.Builder()
				.addNetworkExtras(extras).build();
		
		adMobView.setAdListener(new NewsAdsDelegate());
		adMobView.loadAd(adRequest);
		adView = adMobView;
	}
	
	public void initAdMobRoba(FanscupActivity activity) {
		// The field is cleared right after destroy, so no later call uses the destroyed view.
		if (adMobView!=null) {
			adMobView.destroy();
			adMobView = null;
		}
		
		adMobView = new AdView(activity);
		adMobView.setAdUnitId(FanscupActivity.ROBA_MEDIATION_ID);
		adMobView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		
		// Parámetros de configuración para el targeting personalizado
		Bundle bundle = new Bundle();
		bundle.putString(
				FanscupActivity.CUSTOM_TARGETING_TEAM_KEY,
				FanscupActivity.CUSTOM_TARGETING_TEAM_VALUE);
		AdMobExtras extras = new AdMobExtras(bundle);
		AdRequest adRequest  = new AdRequest.Builder()
				.addNetworkExtras(extras).build();
		
		adMobView.setAdListener(new NewsAdsDelegate());
		adMobView.loadAd(adRequest);
		adView = adMobView;
	}
	
	/**
	 * Añade objetos NewsItem.AD en el cada la fuente del array si así toca.
	 * @param defaultArray Array original con las noticias pasadas por parámetro
	 * @param stepNews Posición cada cuantas noticias se añade un anuncio
	 * @return Fuente modificada tras añadir los anuncios. Devuelve null si 
	 * ocurre algún problema al añadir la publicidad.
	 */
	private JSONArray addAdsToJSONArray(JSONArray defaultArray, int stepNews) {
		// Comprobamos si tenemos que añadir ads en función del paso de 
		// noticias definido por los administradores de la API
		JSONArray finalJSONArray;
		// A null source gives null, and the counters are left unchanged.
		if (defaultArray==null) {
			finalJSONArray = null;
		} else {
			finalJSONArray = new JSONArray();
			int lenArrayNews = defaultArray.length();
			JSONObject obj = null;
			
			// The ad carried over from the previous page goes first, before any news of this page.
			// This keeps the spacing as if both pages were one list.
			if (pendingAd) {
				obj = new JSONObject();
				try {
					obj.put("type",NewsItem.AD);
				} catch (JSONException e) {
					Log.d("NewsListFragment", "Problems adding ads to JSONArray");
				}
				finalJSONArray.put(obj);
				pendingAd = false;
			}
			for (int i=0; i<lenArrayNews; i++) {
				try {
					obj = defaultArray.getJSONObject(i);
				} catch (JSONException e) {
					Log.d("NewsListFragment", "Problems adding ads to JSONArray");
					// Any element that is not a JSON object aborts the whole page and returns
					// null. On page 1 the adapter then receives null. On later pages nothing is
					// appended.
					return null;
				}
				finalJSONArray.put(obj);
				
				// Añadimos el anuncio al llegar al paso indicado; si es la
				// última noticia se deja pendiente para la siguiente página
				if (!FanscupActivity.thisAppIsAdFree()) {
					// An ad slot is due when the running news counter equals the configured step.
					// If the news item that reaches the step is the last one of this page, no ad
					// is added here. The ad is carried over in pendingAd so that it never ends the
					// list.
					if (stepsForNewsAds==stepNews) {
						if (i==lenArrayNews-1) {
							pendingAd = true;
						} else {
							obj = new JSONObject();
							try {
								obj.put("type",NewsItem.AD);
							} catch (JSONException e) {
								Log.d("NewsListFragment", "Problems adding ads to JSONArray");
							}
							finalJSONArray.put(obj);
						}
						// The count starts again for the next ad slot.
						stepsForNewsAds = 0;
					}
				}
				
				// The counter counts news items only, never inserted ads. It keeps counting across
				// pages because it is a field.
				stepsForNewsAds ++;
			}
		}
		
		return finalJSONArray;
	}	
	
	
	
	/***************************************************************************
     * Embeded classes.
     **************************************************************************/

	/**
	 * Escucha los eventos del banner RevMob.
	 */
	protected class NewsRevMobRobaAdsDelegate extends RevMobAdsListener {

		@Override
		public void onRevMobSessionIsStarted() {
			Log.i("[RevMobRoba]", "RevMob session is started");
		}

		@Override
		public void onRevMobSessionNotStarted(String message) {
			Log.i("[RevMobRoba]", "RevMob session failed to start");
		}

		@Override
		public void onRevMobAdDisplayed() {
			Log.i("[RevMobRoba]", "onAdDisplayed");
		}

		@Override
		public void onRevMobAdReceived() {
			Log.i("[RevMobRoba]", "onAdReceived");
		}

		@Override
		public void onRevMobAdNotReceived(String message) {
			Log.i("[RevMobRoba]", "onAdNotReceived");
		}

		@Override
		public void onRevMobAdDismissed() {
			Log.i("[RevMobRoba]", "onAdDismissed");
		}

		@Override
		public void onRevMobAdClicked() {
			Log.i("[RevMobRoba]", "onAdClicked");
		}
	}

	
    
    /**
     * Listener that receive messages from Methods
     */
	private class ListListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			JSONArray auxJSONArray;
			JSONArray news;
			JSONObject data;
			JSONArray collection;
			
			// The flag is cleared before any other check. Paging can then resume even when the
			// fragment is detached or the server reports an error.
			updating = false;
			Context context = getActivity();
			if (context!=null) {
				int statusCode = ResponseParser.getStatusCode(response);
				if (statusCode!=200) {
					// Status 1003 sends the user back to login. Any other non-200 status shows
					// a toast, and the list keeps its current content.
					if (statusCode==1003) {
						// Token inválido: volvemos a la pantalla de login
						FanscupActivity activity = (FanscupActivity) context;
						activity.invalidTokenGoToLogin();
						
					} else {
						// En este caso mostramos un mensaje de error general.
						String msg = ResponseParser.getStatusCodeString(
								context, statusCode);
						Toast toast = Toast.makeText(context, msg, 
								Toast.LENGTH_LONG);
						toast.show();
					}
					// A failed first page still ends the full-screen spinner.
					if (((GetListFanscup) method).getPage()==1) {
						if (progressBar!=null) progressBar.setVisibility(View.GONE);
						if (listView!=null) listView.getEmptyView().setVisibility(View.VISIBLE);
					}
				} else {
					GetListFanscup getList = (GetListFanscup) method;
					int page = getList.getPage();
					// On page 1 the spinner is hidden and the empty view is restored. This undoes
					// what loadNewsPage did for that page.
					if (page==1) {
						if (progressBar!=null) {
							progressBar.setVisibility(View.GONE);
						}
						if (listView!=null) listView.getEmptyView().setVisibility(View.VISIBLE);
						
					} else if (page != collectionInfo.getCurrentLastPage()+1) {
						// La respuesta no corresponde a la siguiente página
						// esperada, se descarta
						return;
					}
					data = ResponseParser.getJSONObjectDataOrToastError(
							context, response);
					if (data!=null) {
						// Por detrás está configurado, si queremos que se introduzca
						// una publicidad entre cada x noticias en cada página
						int stepNews = 0;
						// A missing value leaves stepNews at 0, which means no ads.
						try {
							stepNews = data.optInt("step_news_api");
						} catch (Exception e) {
							// Si falla continúa la ejecución con los valores definidos
						}
						
						// The ROBA banner is only created when the server sets a positive step.
						// With 0 or a missing value, no ads are inserted and the plain collection
						// is used.
						if (stepNews>0) {
							initNewsRoba();
						}
						
						// The page and record total are stored before the items. The bounds
						// listener uses them to decide whether to load more.
						collectionInfo.setCurrentLastPage(page);
						collectionInfo.setRecords(data.optInt("records", 0));
						
						if (page==1) {
							auxJSONArray = data.optJSONArray("collection");
							if (stepNews<=0) {
								newsAdapter.setArray(auxJSONArray);
							} else {
								newsAdapter.setArray(addAdsToJSONArray(auxJSONArray, stepNews));
							}
							// The collection info keeps the same array the adapter shows.
							collectionInfo.setCollection(newsAdapter.getArray());
							
						} else {
							news = newsAdapter.getArray();
							
							auxJSONArray = data.optJSONArray("collection");
							if (stepNews<=0) {
								collection = auxJSONArray;
							} else {
								collection = addAdsToJSONArray(auxJSONArray, stepNews);
							}
							if (collection!=null) {
								int collectionLength = collection.length();
								for (int i=0; i<collectionLength; i++) {
									// Later pages are appended in place to the adapter's own
									// array. The adapter is then notified, so the scroll position
									// is kept instead of resetting the list.
									news.put(collection.optJSONObject(i));
								}
								newsAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * This delegate only logs AdMob and DFP banner events. A failed load leaves the ad rows empty.
	 */
	private class NewsAdsDelegate extends AdListener {
		private String LOG_TAG = "NewsAds ";
		
		public NewsAdsDelegate() {
		}
		
		@Override
		public void onAdLoaded() {
			Log.d(LOG_TAG, "onAdLoaded");
		}
		
		@Override
		public void onAdFailedToLoad(int error) {
			Log.d(LOG_TAG, "onAdFailedToLoad with error code: " + error);
		}
		
		@Override
		public void onAdOpened() {
			Log.d(LOG_TAG, "onAdOpened");
		}
		
		@Override
		public void onAdClosed() {
			Log.d(LOG_TAG, "onAdClosed");
		}
		
		@Override
		public void onAdLeftApplication() {
			Log.d(LOG_TAG, "onAdLeftApplication");
		}
	}
}
