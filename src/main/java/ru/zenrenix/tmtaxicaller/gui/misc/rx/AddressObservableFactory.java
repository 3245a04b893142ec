/*
 * Builds the RxJava pipeline that turns typing in an address field into suggestion lists and shows
 * them in a list view. addressObservable merges three streams. The first turns a chosen street
 * into its houses. The second takes debounced edited text plus search clicks and runs them through
 * a transformer picked by the configured geocoding source. The third takes list selections, which
 * either filter the current adapter items or start a new search. startObserving subscribes to it,
 * swaps in a new adapter for each result and routes item clicks into selectItem, which pushes into
 * the subjects feeding the pipeline. mLastAddress and mLastHouses hold the last chosen address and
 * the houses loaded for its street, so geoCodeLocalOrZenreNix can choose between a new street
 * search, a house download and filtering cached houses.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.gui.misc.InstantAutoComplete;
import ru.zenrenix.tmtaxicaller.gui.misc.LocationEditWatcher;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers.DGisgeocodingTransformer;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers.LocalGeoCodingTransformer;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers.LocalPlusYandexTransformer;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers.LocalThenYandexTransformer;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers.ZenreNixGeoCodingTransformer;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers.ZenreNixPlusYandexTransformer;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers.ZenreNixThenYandexTransformer;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.transformers.YandexGeoCodingTransformer;
import ru.zenrenix.tmtaxicaller.utils.AnimationUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class AddressObservableFactory {
  /**
   * Debounce in milliseconds used by setupSearchDelay for the Local and LocalThanYandex sources;
   * every other listed source gets REMOTE_GEOCODING_DELAY.
   */
  private static final int LOCAL_GEOCODING_DELAY = 500;
  private static final int REMOTE_GEOCODING_DELAY = 1500;
  /**
   * Address the user last picked from the list; null means the next text is searched as a street
   * or POI. Set by setLastAddress and reset in geoCodeLocalOrZenreNix when the text turns into a
   * different street.
   */
  private DbAndTMAddresses.AddressItem mLastAddress = null;
  /**
   * Houses loaded for the street of the last chosen address, written only by storeHouses; null
   * means none are cached, which makes geoCodeLocalOrZenreNix download them instead of filtering.
   */
  private List<SuggestItem> mLastHouses;
  /**
   * Debounce chosen in setupSearchDelay and handed to addressObservable by startObserving.
   */
  private int mTimerInterval;
  private ExecutorService mExecutorService;
  private Observable<String> mSearchClickObservable;
  /**
   * Emits the text of a chosen house or POI; addressObservable maps it to the current adapter
   * items containing that text, without querying any source.
   */
  private PublishSubject<String> mSelectFromListObservable;
  /**
   * Emits the text of a chosen suggestion that is not an AddressItem; it passes through its own
   * geocoding transformer, so it starts a fresh search.
   */
  private PublishSubject<String> mSelectFromListAndRunSearchObservable;
  /**
   * Emits the street chosen from the list; addressObservable turns each one into that street's
   * houses through downloadAndCheckSuggestion.
   */
  private PublishSubject<DbAndTMAddresses.Street> mStreetHousesObservable;
  private Context mContext;
  private InstantAutoComplete mAddressEdit;
  private ListView mSuggestListView;
  private Customization.GeoCoding.Source mGeoCodingSource;
  private LocationEditWatcher.ILocationEditWatcher mLocationRecognizer;
  /**
   * Items behind the adapter last set on the list, recorded by getStandardAdapter so
   * filterSuggestion can search them.
   */
  private List<SuggestItem> mCurrentAdapterObjects;
  /**
   * Item from the previous list click; a house clicked while the field text still equals this
   * item's text is taken as the final choice.
   */
  private SuggestItem mLastClickedSuggestItem = null;

  /**
   * Set by a list click so that the next result, if it is a single house, is sent back to the map;
   * cleared once that result is handled.
   */
  private boolean mListClicked = true;

  /**
   * Stores the views and callbacks, reads the geocoding source once and creates the three
   * subjects, all of which must exist before startObserving subscribes.
   */
  public AddressObservableFactory(Context context,
                                  InstantAutoComplete addressEdit,
                                  ListView suggestListView,
                                  LocationEditWatcher.ILocationEditWatcher locationRecognizer,
                                  Observable<String> searchClickObservable) {
    this.mContext = context;
    this.mAddressEdit = addressEdit;
    this.mSuggestListView = suggestListView;
    this.mLocationRecognizer = locationRecognizer;
    this.mSearchClickObservable = searchClickObservable;
    this.mGeoCodingSource = Customization.GeoCoding.getSource();
    mListClicked = false;

    this.mSelectFromListObservable = PublishSubject.create();
    this.mSelectFromListAndRunSearchObservable = PublishSubject.create();
    this.mStreetHousesObservable = PublishSubject.create();

    setupSearchDelay();
  }

  /**
   * Reads the source from Customization again, not from mGeoCodingSource. Example: LocalThanYandex
   * waits 500 ms after the last keystroke, ZenreNixThanYandex waits 1500 ms.
   */
  private void setupSearchDelay() {
    switch (Customization.GeoCoding.getSource()) {
      case Yandex:
        mTimerInterval = REMOTE_GEOCODING_DELAY;
        break;
      case Local:
        mTimerInterval = LOCAL_GEOCODING_DELAY;
        break;
      case ZenreNix:
        mTimerInterval = REMOTE_GEOCODING_DELAY;
        break;
      case LocalThanYandex:
        mTimerInterval = LOCAL_GEOCODING_DELAY;
        break;
      case ZenreNixThanYandex:
        mTimerInterval = REMOTE_GEOCODING_DELAY;
        break;
      case LocalAndYandex:
        mTimerInterval = REMOTE_GEOCODING_DELAY;
        break;
      case ZenreNixAndYandex:
        mTimerInterval = REMOTE_GEOCODING_DELAY;
        break;
      case DGis:
        mTimerInterval = REMOTE_GEOCODING_DELAY;
        break;
    }
  }

  /**
   * Typed text flows through distinctUntilChanged, debounce, main-thread side effects, two
   * filters, a merge with search clicks, and then the transformer on the io scheduler.
   */
  public Observable<List<SuggestItem>> addressObservable(int debounceTime) {
    return Observable.merge(
            mStreetHousesObservable.flatMap(new Func1<DbAndTMAddresses.Street, Observable<List<SuggestItem>>>() {
              @Override
              public Observable<List<SuggestItem>> call(DbAndTMAddresses.Street street) {
                return downloadAndCheckSuggestion(street);
              }
            }),
            Events.text(mAddressEdit)
                    .distinctUntilChanged()
                    .doOnNext(new Action1<String>() {
                      @Override
                      public void call(String s) {
                        // Runs on every raw text change, before the debounce, whenever the list is
                        // not fully opaque.
                        if (mSuggestListView.getAlpha() != 1f)
                          AnimationUtils.getPartialFadeOutAnimation(mSuggestListView).start();
                      }
                    })
                    .debounce(debounceTime, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<String>() {
                      @Override
                      public void call(String s) {
                        // The clear button appears only while the field has focus, so text set
                        // while it is unfocused leaves the button as it was.
                        if (mAddressEdit.isFocused()) {
                          mAddressEdit.showClearButton();
                        }
                      }
                    })
                    .filter(new Func1<String, Boolean>() {
                      @Override
                      public Boolean call(String s) {
                        // Drops text equal to the address the recognizer already holds. selectItem
                        // and setSuggestItem call onSetAddress before any field change, so text
                        // they write does not trigger another search.
                        return !s.equals(mLocationRecognizer.onGetAddress());
                      }
                    })
                    .doOnNext(new Action1<String>() {
                      @Override
                      public void call(String str) {
                        // New text becomes the recognizer's address, and the error, icon and
                        // defined location are cleared. This runs before the length check, so even
                        // short text forgets the previously chosen location.
                        mLocationRecognizer.onSetAddress(str);
                        mAddressEdit.setError(null);
                        setIcon(null);
                        mLocationRecognizer.onLocationDefined(null);
                      }
                    })
                    .filter(new Func1<String, Boolean>() {
                      @Override
                      public Boolean call(String string) {
                        // Example: with a minimum of 3, "ab " trims to 2 characters and is
                        // dropped; search clicks are merged after this filter and are not length
                        // checked.
                        return string.trim().length() >= Customization.getMinCharsForSearch();
                      }
                    })
                    .mergeWith(mSearchClickObservable)
                    .doOnNext(new Action1<String>() {
                      @Override
                      public void call(String str) {
                        // Progress shows for each string reaching the transformer, clicks
                        // included; hideProgress runs in startObserving when a list arrives.
                        showProgress();
                      }
                    })
                    .observeOn(Schedulers.io())
                    .compose(getTransformer()),
            mSelectFromListObservable.map(new Func1<String, List<SuggestItem>>() {
              @Override
              public List<SuggestItem> call(String string) {
                mLocationRecognizer.onSetAddress(string);
                // A list selection queries no source; the items of the current adapter are
                // filtered by the chosen text instead.
                return filterSuggestion(string);
              }
            })
            .mergeWith(mSelectFromListAndRunSearchObservable.compose(getTransformer()))
    );
  }

  /**
   * Maps the geocoding source to a transformer from search strings to suggestion lists. Each call
   * creates a new instance, so the typed-text stream and the select-and-search stream get separate
   * transformers.
   */
  private Observable.Transformer<String, List<SuggestItem>> getTransformer() {
    Observable.Transformer<String, List<SuggestItem>> transformer = null;
    switch (mGeoCodingSource) {
      case Yandex:
        transformer = new YandexGeoCodingTransformer(mContext);
        break;
      case Local:
        transformer = new LocalGeoCodingTransformer(mContext);
        break;
      case ZenreNix:
        transformer = new ZenreNixGeoCodingTransformer(mContext);
        break;
      case LocalThanYandex:
        transformer = new LocalThenYandexTransformer(mContext);
        break;
      case ZenreNixThanYandex:
        transformer = new ZenreNixThenYandexTransformer(mContext);
        break;
      case LocalAndYandex:
        transformer = new LocalPlusYandexTransformer(mContext);
        break;
      case ZenreNixAndYandex:
        transformer = new ZenreNixPlusYandexTransformer(mContext);
        break;
      case DGis:
        transformer = new DGisgeocodingTransformer(mContext);
        break;
    }
    return transformer;
  }

  /**
   * Turns the ApiWrapper callback into a PublishSubject, and a null result becomes an empty list.
   * A PublishSubject does not replay, so only subscribers attached before onResult fires receive
   * the list; the subject is never completed here.
   */
  public Observable<List<SuggestItem>> geoCodeWithYandex(final String searchAddress) {
    final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
    ApiWrapper.geoCodeWithYandexProxyMethod(mContext, searchAddress,
            new GeoUtils.SuggestItemListener<SuggestItem>() {
              @Override
              public void onResult(List<SuggestItem> geoInfoList) {
                if (geoInfoList != null) {
                  subject.onNext(geoInfoList);
                } else {
                  List<SuggestItem> result = new ArrayList<>();
                  subject.onNext(result);
                }
              }
            });
    return subject;
  }

  /**
   * Queries the local database synchronously on the calling thread, capped at the configured
   * maximum item count, and any exception yields an empty list. A BehaviorSubject replays the
   * list, which is emitted before anyone subscribes, to a later subscriber.
   */
  public Observable<List<SuggestItem>> getStreetsAndPOIsLocal(String searchAddress) {
    final int maxObjectsCount = Customization.getMaxSearchedItemsCount();
    BehaviorSubject<List<SuggestItem>> subject = BehaviorSubject.create();
    List<SuggestItem> objects;
    try {
      objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext)
              .getStreetsAndPOIs(mContext, searchAddress, maxObjectsCount));
    } catch (Exception e) {
      objects = new ArrayList<>();
    }
    subject.onNext(objects);
    return subject;
  }

  /**
   * This works like geoCodeWithYandex, but the results come from ZenreNix and are converted to
   * SuggestItems. Null also maps to an empty list here.
   */
  public Observable<List<SuggestItem>> getStreetsAndPOIsTM(String searchAddress) {
    final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
    ApiWrapper.getStreetsAndPOIFromTM(mContext, searchAddress,
            new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
              @Override
              public void onResult(List<DbAndTMAddresses.AddressItem> geoInfoList) {
                if (geoInfoList != null) {
                  List<SuggestItem> convertedObjects = SuggestItemBuilder.toSuggestItemList(geoInfoList);
                  subject.onNext(convertedObjects);
                } else {
                  List<SuggestItem> result = new ArrayList<>();
                  subject.onNext(result);
                }
              }
            });
    return subject;
  }

  /**
   * For Yandex and DGis the switch leaves result null, so addYandexStreetsIfNeeded receives null.
   * That is harmless only because those sources skip the streets parameter there. The method is
   * meant for Local and ZenreNix based sources.
   */
  public Observable<List<SuggestItem>> suggestStreetsAndPOIs(final String searchAddress) {
    Observable<List<SuggestItem>> result = null;
    switch (mGeoCodingSource) {
      case Local:
      case LocalThanYandex:
      case LocalAndYandex:
        result = getStreetsAndPOIsLocal(searchAddress);
        break;
      case ZenreNix:
      case ZenreNixThanYandex:
      case ZenreNixAndYandex:
        result = getStreetsAndPOIsTM(searchAddress);
        break;
    }
    // Local sources supply an already-filled BehaviorSubject; ZenreNix sources supply a subject
    // that emits when the network callback fires.
    return addYandexStreetsIfNeeded(result, searchAddress);
  }

  /**
   * Local, ZenreNix, Yandex and DGis return the given stream unchanged; the Than and And sources
   * add geoCodeWithYandex results as a fallback or as an addition.
   */
  public Observable<List<SuggestItem>> addYandexStreetsIfNeeded(Observable<List<SuggestItem>> streets,
                                                                final String searchAddress) {
    switch (mGeoCodingSource) {
      case Local:
      case ZenreNix:
      case Yandex:
      case DGis:
        break;
      case LocalThanYandex:
      case ZenreNixThanYandex:
        streets = streets.flatMap(new Func1<List<SuggestItem>, Observable<List<SuggestItem>>>() {
          @Override
          public Observable<List<SuggestItem>> call(List<SuggestItem> suggestItems) {
            // Yandex is only a fallback here. Example: zero local streets for "Main St" returns
            // the Yandex list instead, while three local streets are passed on and no request is
            // made.
            return suggestItems.size() > 0 ?
                    Observable.just(suggestItems) : geoCodeWithYandex(searchAddress);
          }
        });
        break;
      case LocalAndYandex:
      case ZenreNixAndYandex:
        // geoCodeWithYandex is called while the chain is built, so that request starts at once.
        // zipWith emits only after both sides have produced a list, and the concatenated result
        // keeps the primary items before the Yandex ones.
        streets = streets.zipWith(geoCodeWithYandex(searchAddress), new Func2<List<SuggestItem>, List<SuggestItem>, List<SuggestItem>>() {
          @Override
          public List<SuggestItem> call(List<SuggestItem> suggestItems, List<SuggestItem> yandexItems) {
            List<SuggestItem> result = new ArrayList<>();
            result.addAll(suggestItems);
            result.addAll(yandexItems);
            return result;
          }
        });
        break;
    }
    return streets;
  }

  /**
   * Returns an empty list if suggestHouses throws an IOException, so the search shows that nothing
   * was found.
   */
  public Observable<List<SuggestItem>> downloadAndCheckSuggestion(DbAndTMAddresses.Street street) {
    Observable<List<SuggestItem>> result = null;
    try {
      result = suggestHouses(street)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread());
    } catch (IOException e) {
      e.printStackTrace();
      result = Observable.<List<SuggestItem>>just(new ArrayList<SuggestItem>());
    }
    return result;
  }

  /**
   * Case-sensitive substring match on each item's toString, keeping adapter order. Example: "Main
   * St 5" keeps "Main St 5" and "Main St 51" but not "main st 5". It relies on an earlier result
   * having set mCurrentAdapterObjects.
   */
  public List<SuggestItem> filterSuggestion(String searchString) {
    List<SuggestItem> result = new ArrayList<>();
    for (SuggestItem item : mCurrentAdapterObjects) {
      if (item.toString().contains(searchString)) {
        result.add(item);
      }
    }
    return result;
  }

  /**
   * Works only while the list has an adapter; without one it returns an empty list. With cached
   * houses it keeps those whose contains matches the field text and asks Yandex only when none
   * equals the text. Without a cache it asks Yandex only if the source uses it and the adapter is
   * empty.
   */
  public Observable<List<SuggestItem>> checkLastSuggestion() {
    final ListAdapter adapter = mSuggestListView.getAdapter();
    final List<SuggestItem> filteredHouses = new ArrayList<>();

    if (adapter != null) {
      String testText = mAddressEdit.getEditableText().toString();
      // Фильтруем ранее загруженные дома по введённой строке
      if (mLastHouses != null) {
        boolean hasExactMatch = false;
        for (SuggestItem house : mLastHouses) {
          // Only House items are tested, so any other kind of item in the cache is never kept.
          if (house instanceof DbAndTMAddresses.House) {
            if (((DbAndTMAddresses.House) house).contains(testText)) {
              filteredHouses.add(house);
            }
            if (house.toString().equalsIgnoreCase(testText))
              hasExactMatch = true;
          }
        }
        // Example: with the field at "Main St 7a" and cached houses "Main St 7" and "Main St 9",
        // no house equals the text, so Yandex-based sources geocode it as well.
        if (needAdditionalYandexGeoCodingForHouse(hasExactMatch)) {
          // Сделать доп геокодирование
          return geoCodeWithYandex(testText)
                  .map(new Func1<List<SuggestItem>, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(List<SuggestItem> suggestItems) {
                      // Adds each Yandex item whose text differs, ignoring case, from every
                      // filtered house, then sorts the list. filteredHouses is captured from the
                      // enclosing call and changed in place.
                      for (SuggestItem newItem : suggestItems) {
                        boolean alreadyExists = false;
                        for (SuggestItem oldItem : filteredHouses) {
                          if (oldItem.toString().equalsIgnoreCase(newItem.toString())) {
                            alreadyExists = true;
                            break;
                          }
                        }
                        if (!alreadyExists) {
                          filteredHouses.add(newItem);
                        }
                      }
                      GeoUtils.sortGeoInfoList(filteredHouses);
                      return filteredHouses;
                    }
                  });
        }
      } else {
        if (Customization.GeoCoding.useYandex() && adapter.getCount() == 0) {
          return geoCodeWithYandex(testText);
        }
      }
    }

    // Returns the filtered houses, possibly empty, when no extra request is needed.
    return Observable.just(filteredHouses);
  }

  /**
   * The executor is created lazily with a single thread, so local and ZenreNix lookups started
   * here run one at a time. The lock is taken on the class object, while the field belongs to the
   * instance.
   */
  public Observable<List<SuggestItem>> geoCodeLocalOrZenreNix(String searchAddress) {
    if (mExecutorService == null) {
      synchronized (getClass()) {
        if (mExecutorService == null) {
          mExecutorService = Executors.newFixedThreadPool(1);
        }
      }
    }
    Observable<List<SuggestItem>> result;
    // With no chosen address the text is searched as a street or POI, and any cached houses are
    // discarded.
    if (mLastAddress == null) {
      result = suggestStreetsAndPOIs(searchAddress);
      mLastHouses = null;
    } else {
      // containedIn decides whether the new text still relates to the last address. If it does
      // not, the text is treated as editing the house part when the last address was a house and
      // its parent street still passes containedIn. Otherwise it is treated as a new street
      // search.
      if (!mLastAddress.containedIn(searchAddress)) {
        // если последний найденный адрес уже не содержит вводимую строку
        // мб это писк другой улицы
        if (mLastAddress.getType() == DbAndTMAddresses.AddressType.House &&
                mLastAddress.getParent().containedIn(searchAddress)) {
          // и если найденный был домом, а новая страка содержит улицу,
          // значит мы вводим новый домм

          if (mLastHouses == null) {
            // The parent of a House is cast to Street; houses are downloaded only if none are
            // cached yet.
            result = downloadAndCheckSuggestion((DbAndTMAddresses.Street) mLastAddress.getParent());
          } else {
            result = checkLastSuggestion();
          }
        } else {
          // иначе -- это писк улицы
          // делаем новый поиск улиц + pois, обнуляем mLastAddress
          mLastAddress = null;
          result = suggestStreetsAndPOIs(searchAddress);
          mLastHouses = null;
        }
      } else {
        // если последний найденный адрес содержит вводимую строку,
        // значит вводим номер дома этой улицы
        if (mLastHouses == null &&
                mLastAddress.getType() == DbAndTMAddresses.AddressType.House &&
                mLastAddress.getParent().containedIn(searchAddress)) {

          result = downloadAndCheckSuggestion((DbAndTMAddresses.Street) mLastAddress.getParent());
        } else {
          result = checkLastSuggestion();
        }
      }
    }
    result.subscribeOn(Schedulers.from(mExecutorService));
    return result;
  }

  /**
   * Records the items for filterSuggestion and builds the adapter through the activity, so
   * mContext must be a SelectAddressActivity or the cast throws ClassCastException.
   */
  private BaseAdapter getStandardAdapter(List<SuggestItem> objects) {
    mCurrentAdapterObjects = objects;
    return ((SelectAddressActivity) mContext).getStandardAdapter(objects);
  }

  /**
   * Each emitted list hides progress, marks an empty result as an error and clears the location,
   * tries auto-selection, replaces the adapter and installs a click listener bound to that list's
   * items.
   */
  public void startObserving() {
    addressObservable(mTimerInterval)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<List<SuggestItem>>() {
              @Override
              public void call(final List<SuggestItem> suggestItems) {
                hideProgress();
                if (suggestItems.size() == 0) {
                  showEmptyListError();

                  mLocationRecognizer.onLocationDefined(null);
                }
                BaseAdapter adapter = getStandardAdapter(suggestItems);
                checkForAutoSelectItem(suggestItems);
                if (mSuggestListView.getAlpha() != 1f)
                  AnimationUtils.getPartialFadeOutAnimation(mSuggestListView).start();
                mSuggestListView.setAdapter(adapter);
                mSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mListClicked = true;
                    // position indexes the same list the adapter was built from, so the click maps
                    // to the item shown.
                    SuggestItem clickedSuggestItem = suggestItems.get(position);

                    // A single suggestion whose text equals the trimmed field is final: the
                    // location is defined and returned to the map without another search.
                    if (suggestItems.size() == 1 && mAddressEdit.getText().toString().trim().equals(clickedSuggestItem.toString())) {
                      mLocationRecognizer.onSetAddress(clickedSuggestItem.toString());
                      mLocationRecognizer.onLocationDefined(clickedSuggestItem);

                      mLocationRecognizer.returnAddressToMap();
                    } else if (mLastClickedSuggestItem != null
                            && clickedSuggestItem.getType() == DbAndTMAddresses.AddressType.House
                            && mAddressEdit.getText().toString().trim().equalsIgnoreCase(mLastClickedSuggestItem.toString())) {
                      // A house clicked while the trimmed field still equals the previously
                      // clicked item's text, ignoring case, is also treated as final.
                      mLocationRecognizer.onSetAddress(clickedSuggestItem.toString());
                      mLocationRecognizer.onLocationDefined(clickedSuggestItem);

                      mLocationRecognizer.returnAddressToMap();
                    } else {
                      // Otherwise selectItem narrows the search: a street loads its houses, while
                      // a house or POI defines the location and filters the list.
                      selectItem(clickedSuggestItem);
                    }

                    mLastClickedSuggestItem = clickedSuggestItem;
                  }
                });
                // After a click, a result of exactly one House goes straight back to the map; any
                // other result only clears the flag.
                if (mListClicked) {
                  if (suggestItems.size() == 1) {
                    switch (suggestItems.get(0).getType()) {
                      case House:
                        mLocationRecognizer.returnAddressToMap();
                        break;
                    }
                  }
                  mListClicked = false;
                }
              }
            });
  }

  /**
   * Hides the recognizer's icon, shows its progress view on top and asks the parent to lay out
   * again; hideProgress does the reverse.
   */
  private void showProgress() {
    mLocationRecognizer.onGetHiddingIcon().setVisibility(View.INVISIBLE);
    mLocationRecognizer.onGetAddressProgress().setVisibility(View.VISIBLE);
    mLocationRecognizer.onGetAddressProgress().bringToFront();
    ((View) mLocationRecognizer.onGetAddressProgress().getParent()).requestLayout();
  }

  private void hideProgress() {
    mLocationRecognizer.onGetAddressProgress().setVisibility(View.INVISIBLE);
    mLocationRecognizer.onGetHiddingIcon().setVisibility(View.VISIBLE);
    mLocationRecognizer.onGetHiddingIcon().bringToFront();
    ((View) mLocationRecognizer.onGetHiddingIcon().getParent()).requestLayout();
  }

  /**
   * Auto-selects only when exactly one item equals the field text ignoring case, exactly one
   * starts with it, and that item is not a Street. Example: field "Main St 5" with items "Main St
   * 5" and "Main St 51" gives one match but two prefix matches, so nothing is chosen. Null items
   * are skipped.
   */
  private void checkForAutoSelectItem(List<SuggestItem> objects) {
    int matchedItemCount = 0;
    int containedItemCount = 0;
    SuggestItem matchedItem = null;
    for (SuggestItem testItem : objects) {
      if (testItem != null && testItem.toString().equalsIgnoreCase(mAddressEdit.getText().toString())) {
        matchedItemCount++;
        matchedItem = testItem;
      }
      if (testItem != null && StringUtils.startsWithIgnoreCase(testItem.toString(), mAddressEdit.getText().toString())) {
        containedItemCount++;
      }
    }
    if (matchedItemCount == 1 && containedItemCount == 1 && !(matchedItem instanceof DbAndTMAddresses.Street)) {
      mLocationRecognizer.onSetAddress(matchedItem.toString());
      mLocationRecognizer.onLocationDefined(matchedItem);
      mLocationRecognizer.onFinishGeocoding();
    }
  }

  /**
   * AddressItem types update mLastAddress and go through setSuggestItem. Other suggestions set the
   * recognizer's address directly, with ", " appended for a street, and push that text into the
   * search subject to run a new search.
   */
  public void selectItem(SuggestItem item) {
    if (item instanceof DbAndTMAddresses.AddressItem) {
      setLastAddress((DbAndTMAddresses.AddressItem) item);
      setSuggestItem();
    } else {
      String text = item.toString();
      if (item.getType() == DbAndTMAddresses.AddressType.Street) {
        text += ", ";
      }
      mLocationRecognizer.onSetAddress(text);
      mLocationRecognizer.onLocationDefined(item);
      mLocationRecognizer.onFinishGeocoding();
      setIcon(item);
      mSelectFromListAndRunSearchObservable.onNext(text);
    }
  }

  public void setLastAddress(DbAndTMAddresses.AddressItem addressItem) {
    this.mLastAddress = addressItem;
  }

  /**
   * mLastAddress must be set beforehand. A street writes "name, " into the recognizer and the
   * field, moves the cursor to the end and emits the street so its houses load. A house or POI
   * defines the location and emits its text so the current list is filtered.
   */
  private void setSuggestItem() {
    if (mLocationRecognizer != null) {
      mLocationRecognizer.onSetAddress(mLastAddress.toString());
    }
    DbAndTMAddresses.AddressType addressType = mLastAddress.getType();
    switch (addressType) {
      case Street:
        String text = mLastAddress.toString() + ", ";
        if (mLocationRecognizer != null) {
          mLocationRecognizer.onSetAddress(text);
        }
        mAddressEdit.setText(text);
        mAddressEdit.setSelection(mAddressEdit.getText().length());
        // onSetAddress ran with the same text before setText, so the typed-text filter in
        // addressObservable drops this change and only the house lookup runs.
        mStreetHousesObservable.onNext((DbAndTMAddresses.Street) mLastAddress);
        break;
      case House:
        if (mLocationRecognizer != null) {
          mLocationRecognizer.onLocationDefined(mLastAddress);
          mLocationRecognizer.onFinishGeocoding();

          mSelectFromListObservable.onNext(mLastAddress.toString());
        }
        break;
      case POI:
        if (mLocationRecognizer != null) {
          mLocationRecognizer.onLocationDefined(mLastAddress);
          mLocationRecognizer.onFinishGeocoding();

          mSelectFromListObservable.onNext(mLastAddress.toString());
        }
        break;
    }
    setIcon(mLastAddress);
  }

  /**
   * A null item or null type gives the search icon. A street whose geo point GeoUtils.isEmpty
   * reports as empty also gets the search icon. A type not in the switch leaves the resource id at
   * 0.
   */
  private void setIcon(SuggestItem suggestItem) {
    int icon = 0;
    if (suggestItem == null) {
      icon = R.drawable.ic_search;
    } else {
      DbAndTMAddresses.AddressType addressType = suggestItem.getType();
      if (addressType == null) {
        icon = R.drawable.ic_search;
      } else {
        switch (addressType) {
          case House:
            icon = R.drawable.ic_house2;
            break;
          case POI:
            icon = R.drawable.ic_poi;
            break;
          case Street:
            if (GeoUtils.isEmpty(suggestItem.getGeoPoint())) {
              icon = R.drawable.ic_search;
            } else {
              icon = R.drawable.ic_street;
            }
            break;
        }
      }
    }
    mLocationRecognizer.onGetHiddingIcon().setImageResource(icon);
  }

  /**
   * Clears the cached houses first. A ZenreNix request then leaves mLastHouses null until its
   * callback stores the new list.
   */
  protected Observable<List<SuggestItem>> suggestHouses(final DbAndTMAddresses.Street street) throws IOException {
    mLastHouses = null;
    List<SuggestItem> objects = new ArrayList<>();
    // The source is read from Customization again instead of from mGeoCodingSource.
    Customization.GeoCoding.Source geoCodingSource = Customization.GeoCoding.getSource();

    Observable<List<SuggestItem>> result;
    switch (geoCodingSource) {
      case Local:
      case LocalThanYandex:
      case LocalAndYandex:
        // Local houses are read synchronously and cached at once, so checkLastSuggestion can
        // filter them right away.
        objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getHouses(street));
        storeHouses(objects);
      // Local sources fall through from the case above into this default branch. Any
      // non-ZenreNix source without houses gets an empty list.
      default:
        // локальные источники приходят сюда с найденными домами,
        // остальные -- с пустым списком
        result = Observable.just(objects);
        break;
      case ZenreNix:
      case ZenreNixThanYandex:
      case ZenreNixAndYandex:
        // For ZenreNix sources the houses are cached only inside the network callback of
        // geoCodeHousesWithZenreNix.
        result = geoCodeHousesWithZenreNix(street);
        break;
    }

    return result;
  }

  private void storeHouses(List<SuggestItem> objects) {
    mLastHouses = objects;
  }

  /**
   * On success the converted list is cached through storeHouses and then emitted; a null result
   * emits an empty list and leaves the cache null.
   */
  private Observable<List<SuggestItem>> geoCodeHousesWithZenreNix(final DbAndTMAddresses.Street street) {
    final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();

    ApiWrapper.getHousesFromTM(mContext, street,
            new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
              @Override
              public void onResult(List<DbAndTMAddresses.AddressItem> geoInfoList) {
                if (geoInfoList != null) {
                  List<SuggestItem> convertedObjects = SuggestItemBuilder.toSuggestItemList(geoInfoList);
                  storeHouses(convertedObjects);
                  subject.onNext(convertedObjects);
                } else {
                  List<SuggestItem> result = new ArrayList<>();
                  subject.onNext(result);
                }
              }
            });
    return subject;
  }


  /**
   * Shows the unknown-address message in the field, coloured with the secondary text colour
   * resource.
   */
  private void showEmptyListError() {
    mAddressEdit.setErrorColor(mContext.getResources().getColor(R.color.secondary_text));
    mAddressEdit.setError(mContext.getString(R.string.unknownAddressErrorMessage));
  }

  /**
   * Sources that include Yandex geocode a house again only when no cached house equals the typed
   * text exactly. Local, ZenreNix and DGis never do.
   */
  private boolean needAdditionalYandexGeoCodingForHouse(boolean hasExactAddressMatch) {
    boolean result = false;
    switch (Customization.GeoCoding.getSource()) {
      case Local:
      case ZenreNix:
      case DGis:
        result = false;
        break;
      case Yandex:
      case LocalAndYandex:
      case ZenreNixAndYandex:
        // Example: with cached "Main St 5" and field "main st 5", the text equals a house ignoring
        // case, so no Yandex request is made.
        result = !hasExactAddressMatch;
        break;
      case LocalThanYandex:
      case ZenreNixThanYandex:
        result = !hasExactAddressMatch;
        break;
    }
    return result;
  }
}
