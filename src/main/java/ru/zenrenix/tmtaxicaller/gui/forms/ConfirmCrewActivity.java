/*
 * Shows the crew assigned to the current order as a two-row list (crew card, then distance row)
 * over an optional map, and lets the user confirm or reject that crew. Confirming an order already
 * created in TM fetches server time and then returns the crew id to the caller; otherwise the
 * order is created and a successful result opens the order info screen. Map work is posted to the
 * main-thread handler so that it runs after onCreate, and camera moves use the bottom edge of the
 * distance row so the points are not hidden under the card.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFloat;

import java.util.Date;

import org.osmdroid.util.BoundingBoxE6;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class ConfirmCrewActivity extends TaxiCallerActivity {
    // интервал задержки перемещения камеры
    public static final int MOVE_MAP_DELAY = 500;
    // список с информацией об экипаже
    private ListView mOrderInfo;
    // виджеты
    private View mContentArea;
    private MapFragment mMapFragment;
    private ButtonFloat mRejectButton;
    // информация об экипаже
    private CrewInfo mCrewInfo;
    // информация о дистанции до экипажа
    private View mDistanceGroup;
    // элементы списка
    private View[] mCrewInfoParts = null;
    // слушатель результата создания заказа
    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;
    /**
     * Written only inside the runnable posted by initializeMap, so it stays false until that
     * runnable runs.
     */
    private boolean mMapEnabled;
    /**
     * Records the last positioning target; moveAtCrew, moveAtFrom and zoomToCarAndFrom set it.
     */
    private PositioningMode mPositioningMode = PositioningMode.From;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing, no layout, map or listeners are set up.
        if (!isFinishing()) {
            // заказа нет - переходим к списку заказов
            if (getCurrentOrder() == null) {
                // Without a current order there is nothing to show, so it goes to the order list
                // and returns before any view lookup.
                startExistingOrdersActivityWithoutDialog();
                finish();
                return;
            }
            setContentView(R.layout.activity_confirm_crew);
            // корневое представление
            mContentArea = findViewById(R.id.content);
            // плавающие кнопки
            mRejectButton = (ButtonFloat) findViewById(R.id.rejectButton);
            // The reject button appears only for an order with an id, the same condition
            // rejectOrder checks.
            setButtonVisible(mRejectButton, getCurrentOrder().getId() != null);

            // список с информацией об экипаже
            mOrderInfo = (ListView) findViewById(R.id.orderInfo);
            // With no divider, the two rows read as one card.
            mOrderInfo.setDivider(null);

            // Only posts a runnable, so the map is set up after onCreate returns and after the
            // crew fields below are assigned, which setupMap reads.
            initializeMap();

            // инитим данные экипажа
            mCrewInfo = getCurrentOrder().getCrewInfo();
            mCrewInfo.setMode(OrderPart.Mode.Group);

            mDistanceGroup = View.inflate(this, R.layout.group_item_distance, null);
            // The view is inflated without a parent, so it needs AbsListView params before the
            // ListView can lay it out.
            mDistanceGroup.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            TextView distanceValue = (TextView) mDistanceGroup.findViewById(R.id.distanceValue);
            distanceValue.setText(getCrewDistanceString(mCrewInfo.getDistance()));

            // The distance row is last, so its bottom edge marks the lower edge of the whole card
            // used by the map code.
            mCrewInfoParts = new View[]{mCrewInfo.getGroupView(), mDistanceGroup};

            mCrewInfo.setClickListener(new OrderPart.ExternalClickListener() {
                @Override
                public void onClick() {
                    moveAtCrew();
                }
            });
            mCrewInfo.updateView();

            // устанавливаем адаптер для короткого списка
            mOrderInfo.setAdapter(getAdapter());

            // инициализируем слушателей
            mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
                @Override
                public void onResult(int orderId) {
                    // заказ принят, переходим к действиям с заказом
                    Intent intent = new Intent(ConfirmCrewActivity.this, OrderInfoActivity.class);
                    // сохраняем id заказа
                    Bundle orderInfoData = new Bundle();
                    // The id is passed as a decimal string under "order_id".
                    orderInfoData.putString("order_id", Integer.valueOf(orderId).toString());
                    intent.putExtras(orderInfoData);
                    // и переходим к нему в дальнейшем
                    startActivityForResult(intent, 6);
                    // завершаем себя
                    finish();
                }

                @Override
                public void onCrewUnavailable() {
                    // экипаж недоступен - закрываемся
                    finish();
                }

                @Override
                public void onCannotAssignCrewForPreliminaryOrder() {
                    // экипаж нельзя присвоить предварительному заказу - создаём этот заказ без экипажа
                    getCurrentOrder().getCrewInfo().setId(0);
                    ApiWrapper.createNewOrder(ConfirmCrewActivity.this, getCurrentOrder(), mCreateNewOrderListener);
                }
            };
        }
    }

    private void initializeMap() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                mMapEnabled = Customization.isMapEnabled();
                if (mMapEnabled) {
                    // инициализируем фрагмент с картой
                    mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapContainer);
                    // A fragment already found under mapContainer is reused; otherwise a new one
                    // is created and added.
                    if (mMapFragment == null) {
                        mMapFragment = createMapFragment();
                        // добавляем фрагмент
                        getFragmentManager().beginTransaction().add(R.id.content, mMapFragment).commit();
                        // Runs the add at once, so the fragment is attached before setupMap uses
                        // it.
                        getFragmentManager().executePendingTransactions();
                    }
                    // инитим карту - масштабы и т.п.
                    setupMap();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private String getCrewDistanceString(double distance) {
        // Below 1000 the distance is rounded to whole meters, for example 850.4 becomes 850; from
        // 1000 up it is divided by 1000, for example 2500 becomes 2.5 in the kilometer format.
        return distance < 1000 ?
                getString(R.string.crewDistanceFormat, Math.round(distance)) :
                getString(R.string.crewDistanceFormatKM, distance / 1000);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    private void moveAtCrew() {
        mPositioningMode = PositioningMode.Car;
        moveAt(mCrewInfo.getLatitude(), mCrewInfo.getLongitude());
    }

    private void moveAt(double latitude, double longitude) {
        // карта может быть отключена
        if (mMapFragment != null && (latitude != 0.0 || longitude != 0.0)) {
            GeoUtils.CommonGeoPoint point = new GeoUtils.CommonGeoPoint(latitude, longitude);
            double koeff = getMapCorrectKoeff();
            mMapFragment.scrollWithKoeff(point, koeff);
        }
    }

    private double getMapCorrectKoeff() {
        // Share of the content height covered by the card, for example a bottom edge of 300 in a
        // 1200 content area gives 0.25; a content height of 0 gives an infinite or NaN result.
        return (double) mDistanceGroup.getBottom() / mContentArea.getHeight();
    }

    private void setupMap() {
        // Posted again so it runs as a later main-thread message; it is only reached with the map
        // enabled, when mMapFragment has been assigned.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // задание маркера машины
                final GeoUtils.CommonGeoPoint carPoint = new GeoUtils.CommonGeoPoint(mCrewInfo.getLatitude(),
                        mCrewInfo.getLongitude());
                final GeoUtils.CommonGeoPoint fromPoint = getCurrentOrder().getFrom().getGeoPoint();
                mMapFragment.setCarPoint(carPoint);
                // позиция по умолчанию - точка подачи
                mMapFragment.setAutoLocationPosition(fromPoint);
                // задание маркера машины
                mMapFragment.setCarPoint(carPoint);
                mMapFragment.setFromMark(getCurrentOrder().getFrom().getGeoPoint());
                mMapFragment.setMapControlsListener(new MapFragment.MapControlsListener() {
                    @Override
                    public void onZoomControlClicked() {
                    }

                    @Override
                    public void onPositionControlClicked() {
                        // Moves back to the pickup point captured when the map was set up.
                        moveAt(fromPoint.getLatitude(), fromPoint.getLongitude());
                    }
                });

                zoomToCarAndFrom();
            }
        });
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_show_crew;
    }

    /**
     * Hands out the prebuilt row views and ignores recycled ones. isEnabled false keeps the rows
     * from acting as list items, and the crew card handles taps through its own listener.
     */
    private ListAdapter getAdapter() {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return mCrewInfoParts.length;
            }

            @Override
            public Object getItem(int i) {
                return mCrewInfoParts[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                return mCrewInfoParts[i];
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        };
    }

    /**
     * Shows the progress dialog before either network path starts.
     */
    public void handleConfirmCrew(View view) {
        showProgressDialog(false);
        if (getCurrentOrder().isCreatedInTM()) {
            // заказ уже создан в TM - запрашиваем время сервера
            ApiWrapper.getServerTime(ConfirmCrewActivity.this, new ApiWrapper.ServerTimeListener() {
                @Override
                public void onResult(Date serverTime) {
                    // возвращаем результат
                    Intent data = new Intent();
                    data.putExtra("crew_id", mCrewInfo.getId());
                    setResult(RESULT_OK, data);
                    // закрываемся
                    finish();
                }
            }, true);
        } else {
            // заказ ещё не создан в TM - создаём его
            ApiWrapper.createNewOrder(this, getCurrentOrder(), mCreateNewOrderListener);
        }
    }

    private void setButtonVisible(ButtonFloat button, boolean visible) {
        button.setEnabled(visible);
        // INVISIBLE keeps the button's space in the layout, and the disabled state stops clicks.
        button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void handleRejectOrder(View view) {
        showDialog(new ConfirmOrderRejectDialog());
    }

    @Override
    public void rejectOrder() {
        // Captured for cancelByUser inside the callback.
        final String orderId = getCurrentOrder().getId();
        if (orderId != null) {
            ApiWrapper.rejectOrder(this, getCurrentOrder().getId(), new ApiWrapper.SimpleListener() {
                @Override
                public void onResult() {
                    // отметка о том, что заказ был отменен самостоятельно
                    OrderList.cancelByUser(orderId);
                    // Navigation goes through runOnUiThread, so it runs on the main thread
                    // whichever thread delivers the result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // переходим к списку заказов
                            startExistingOrdersActivityWithoutDialog();
                            // завершаем себя, чтобы не возвращаться обратно к заказу
                            finish();
                        }
                    });
                }
            }, getCurrentOrder().getState().getCode());
        }
    }

    private void moveAtFrom() {
        mPositioningMode = PositioningMode.From;
        moveAt(getCurrentOrder().getFrom().getLatitude(), getCurrentOrder().getFrom().getLongitude());
    }

    private void zoomToCarAndFrom() {
        double fromLat = getCurrentOrder().getFrom().getLatitude();
        double fromLon = getCurrentOrder().getFrom().getLongitude();
        double carLat = getCurrentOrder().getCrewInfo().getLatitude();
        double carLon = getCurrentOrder().getCrewInfo().getLongitude();

        // A point at exactly 0.0/0.0 counts as unknown.
        boolean fromIsEmpty = fromLat == 0.0 && fromLon == 0.0;
        boolean carIsEmpty = carLat == 0.0 && carLon == 0.0;

        // With both points unknown the camera is not moved.
        if (fromIsEmpty && carIsEmpty) {
            return;
        }
        // известно только положение экипажа - позиционируемся на него
        if (fromIsEmpty) {
            moveAtCrew();
            return;
        }
        // известна только точка подачи - позиционируемся на неё
        if (carIsEmpty) {
            moveAtFrom();
            return;
        }
        // границы области, содержащей обе точки, с отступами
        double maxLat = Math.max(carLat, fromLat);
        double minLat = Math.min(carLat, fromLat);
        double maxLon = Math.max(carLon, fromLon);
        double minLon = Math.min(carLon, fromLon);

        // Pads each side by a tenth of the span; for example latitudes 55.70 and 55.75 give 0.005,
        // so the box spans 55.695 to 55.755. Equal points give zero padding.
        double koeff = 0.1;
        double KLatNorth = Math.abs(maxLat - minLat) * koeff;
        double KLonNorth = Math.abs(maxLon - minLon) * koeff;

        final BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLat + KLatNorth, maxLon + KLonNorth,
                minLat - KLatNorth, minLon - KLonNorth);

        // масштабируем с задержкой, с учётом высоты карточки
        Handler handler = new Handler();
        // The zoom waits MOVE_MAP_DELAY and then fits the box above the card's bottom edge.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMapFragment.zoomToBoundingBoxWithCardHeight(boundingBox, mDistanceGroup.getBottom());
            }
        }, MOVE_MAP_DELAY);
        // карта смещена - свободное позиционирование
        mPositioningMode = PositioningMode.Free;
    }

    private enum PositioningMode {
        From, To, Car, Free
    }

}
