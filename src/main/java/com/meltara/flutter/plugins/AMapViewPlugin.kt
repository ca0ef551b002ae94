/*
 * Hosts one map platform view for Flutter and answers method-channel calls against it.
 * onFlutterReady builds AMapViewFactory, registers it as a view type, and configures the map; the
 * Activity callbacks then pass start, pause, resume and stop on to the shared MapView. Channel
 * calls move or zoom the camera, start location updates or draw markers, and each reply carries
 * this plugin's id. addMarkers records each MarkerOptions with its MakerInfo in markers so that
 * refresh and marker clicks can find them again. Location fixes come back through
 * onLocationChanged, which passes them to the listener the map supplied when it activated the
 * location source.
 */
package com.meltara.flutter.plugins

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.annotation.Keep
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.meltara.flutter.plugins.ext.tryCatch
import com.meltara.flutter.plugins.marker.MakerCreater
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.LocationSource
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.Projection
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class AMapViewPlugin(id: String, registrar: PluginRegistry.Registrar) : Plugin(id, registrar), TencentLocationListener {

    /**
     * The same registrar as the constructor argument; it supplies the Activity for the location
     * manager and is handed to the factory.
     */
    var registrars: PluginRegistry.Registrar = registrar
    lateinit var aMapViewFactory: AMapViewFactory
    /**
     * Holds the Boolean that registerViewFactory returns.
     */
    var isSuccess = false

    /**
     * Assigned only inside LocationSource.activate, so it stays uninitialised until the map turns
     * on its location layer.
     */
    lateinit var locationChangedListener: LocationSource.OnLocationChangedListener
    /**
     * The marker now showing its detail icon and the plain icon to restore on it when focus moves
     * or the map is tapped.
     */
    var lastFocuseMarker: Marker? = null
    var lastFocuseBitmap: BitmapDescriptor? = null
    /**
     * Each key is the MarkerOptions object a marker was drawn from. The click handler looks
     * entries up by marker.options, so a hit depends on that object matching a stored key.
     */
    var markers: MutableMap<MarkerOptions, MakerInfo?> =
        mutableMapOf()

    override fun onActivityStarted(activity: Activity?) {
        super.onActivityStarted(activity)
        if (isReady()) {
            aMapViewFactory.mapView.textureMapView.onStart()
        }
    }

    override fun onActivityStopped(activity: Activity?) {
        super.onActivityStarted(activity)
        if (isReady()) {
            aMapViewFactory.mapView.textureMapView.onStop()
        }
    }

    override fun onActivityPaused(activity: Activity?) {
        super.onActivityPaused(activity)
        if (isReady()) {
            aMapViewFactory.mapView.textureMapView.onPause()
        }
    }

    override fun onActivityResumed(activity: Activity?) {
        super.onActivityResumed(activity)
        if (isReady()) {
            aMapViewFactory.mapView.textureMapView.onResume()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        super.onActivitySaveInstanceState(activity, outState)
    }

    /**
     * Every branch except the unknown-method case reads aMapViewFactory, which is lateinit, so
     * these calls depend on onFlutterReady having run first.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "screenCenterLocation" -> {
                // Maps the view's centre pixel back to a coordinate; in a 1080x1920 view that is
                // Point(540, 960), using integer division. The camera then recentres on that spot.
                val mapView = aMapViewFactory.mapView.textureMapView
                val latlng = mapView.map
                    .projection.fromScreenLocation(Point(mapView.width / 2, mapView.height / 2))
                LogUtils.d(
                    mapView.width.toString() + " split" + mapView.height + "split" + mapView.map
                        .projection.fromScreenLocation(
                            Point(
                                mapView.width / 2,
                                mapView.height / 2
                            )
                        )
                )
                mapView.map.moveCamera(CameraUpdateFactory.newLatLng(latlng))
                result.success(mutableMapOf("id" to this.id))
            }
            "refresh" -> {
                // Location is re-armed before markers are redrawn from the stored keys (their
                // MarkerOptions: the data maps that addMarkers reads are not kept).
                location()
                val aMap = aMapViewFactory.mapView.textureMapView.map
                markers.keys.forEach { aMap.addMarker(it).showInfoWindow() }
                result.success(mutableMapOf("id" to this.id))
            }
            "zoom" -> {
                // Read as Any because a Dart number can decode as Integer or Double; the cast to
                // Number covers both, and a non-numeric value would throw ClassCastException.
                val zoomLevel = methodCall.argument<Any>("zoomLevel")
                val map = aMapViewFactory.mapView.textureMapView.map
                // Without zoomLevel the zoom falls back to maxZoomLevel - 5, so a maximum of 20
                // gives 15.
                map.moveCamera(
                    CameraUpdateFactory.zoomTo(
                        (zoomLevel as Number?)?.toFloat()
                            ?: (map.maxZoomLevel - 5)
                    )
                )
                result.success(mutableMapOf("id" to this.id))
            }
            "location" -> {
                location()
                result.success(mutableMapOf("id" to this.id))
            }
            "addMarkers" -> {
                LogUtils.d("addMarkers")
                // Each map in the list describes one marker. If the argument is missing, nothing
                // is drawn, but the call still replies success.
                val datas: ArrayList<Map<*, *>>? = methodCall.argument("datas")
                datas?.let {
                    val aMap = aMapViewFactory.mapView.textureMapView.map
                    addMarkers(it, aMap)
                }
                result.success(mutableMapOf("id" to this.id))
            }
            "onCreate" -> {
                LogUtils.d("onCreate")
                aMapViewFactory.mapView.textureMapView.onStart()
                result.success(mutableMapOf("id" to this.id))
            }
            "geocodeSearch" -> {
                result.success(mutableMapOf("id" to this.id))
            }
            else -> result.notImplemented()
        }
    }

    override fun onFlutterReady() {

        // Runs before the factory is built, because the factory's constructor already creates the
        // MapView.
        TencentMapInitializer.setAgreePrivacy(true)
        aMapViewFactory =
            AMapViewFactory(registrars) { initMap() }
        // The view type is "<pluginName()>/AMapView", so the Dart side must create its view with
        // exactly that string.
        isSuccess = registrar.platformViewRegistry()
            .registerViewFactory("${pluginName()}/$A_MAP_VIEW", aMapViewFactory)
        aMapViewFactory.mapView.textureMapView.onResume()
        // Configures the first view; the factory calls initMap again through onNewMap whenever it
        // replaces a disposed view.
        initMap()
    }

    private fun initMap() {
        val aMap =
            aMapViewFactory.mapView.textureMapView.map
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.moveCamera(CameraUpdateFactory.zoomTo(aMap.maxZoomLevel - 5f))
        location()
    }


    private fun location() {
        // Each call installs a new LocationSource and a new style on the current map. The request
        // interval is 30000 ms, or one fix every 30 seconds.
        val locationManager = TencentLocationManager.getInstance(registrars.activity())
        val request = TencentLocationRequest.create()
        request.setInterval(30000)
        val aMap =
            aMapViewFactory.mapView.textureMapView.map
        aMap.setLocationSource(object : LocationSource {
            // Keeps the map's listener for onLocationChanged, then asks for updates with this
            // plugin as the callback, delivered on the looper of the calling thread.
            override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
                locationChangedListener = onLocationChangedListener
                locationManager.requestLocationUpdates(
                    request,
                    this@AMapViewPlugin,
                    Looper.myLooper()
                )
            }

            override fun deactivate() {
            }
        })

        // The transparent stroke and fill hide the accuracy circle around the position dot.
        val style = MyLocationStyle()
        style.myLocationType(0)
        style.strokeWidth(0)
        style.strokeColor(Color.TRANSPARENT)
        style.fillColor(Color.TRANSPARENT)
        aMap.setMyLocationStyle(style)
        // Enabling the location layer prompts the map to call activate on the source installed
        // above.
        aMap.isMyLocationEnabled = true

    }

    private fun loadMarkers() {
        val aMap =
            aMapViewFactory.mapView.textureMapView.map
        if (aMap == null) {
            return
        }
        // Tapping empty map puts the plain icon back on the focused marker and clears the focus.
        aMap.setOnMapClickListener {
            if (lastFocuseMarker != null) {
                if (lastFocuseBitmap != null) {
                    lastFocuseMarker!!.setIcon(lastFocuseBitmap)
                }
                lastFocuseMarker = null
                lastFocuseBitmap = null
            }
        }
        lastFocuseMarker = null
        lastFocuseBitmap = null
        // Clears the map first, together with the focus fields above, so the redraw below starts
        // from an empty map.
        aMap.clear()
        if (markers != null && markers!!.size > 0) {
            ToastUtils.showShort("addMarkers")
            val datas = markers!!.keys.toMutableList() as ArrayList<Map<*, *>>
            val aMap = aMapViewFactory.mapView.textureMapView.map
            addMarkers(datas, aMap)
            // A click restores the previous marker's plain icon and looks up this marker's info.
            // The first time a marker is clicked, it builds the detail bitmap and caches it in
            // MakerInfo, so later clicks reuse it. Returning true consumes the click.
            aMap.setOnMarkerClickListener { marker ->
                if (lastFocuseMarker != null) {
                    if (lastFocuseBitmap != null) {
                        lastFocuseMarker!!.setIcon(lastFocuseBitmap)
                    }
                }
                val info: MakerInfo? = markers[marker.options]
                if (info != null) {
                    lastFocuseMarker = marker
                    lastFocuseBitmap = info.simpleBitmap
                    if (info.detalisBitmap == null) {
                        info.detalisBitmap =
                            BitmapDescriptorFactory.fromBitmap(
                                MakerCreater.createBitmap(
                                    info.down,
                                    info.up,
                                    info.address,
                                    info.time,
                                    true,
                                    info.netType
                                )
                            )
                    }
                    marker.setIcon(info.detalisBitmap)
                }
                // Adds another marker from the same options and opens its info window.
                val mMarker = aMapViewFactory.mapView.textureMapView.map.addMarker(marker.options)
                mMarker.isInfoWindowEnable = true
                mMarker.showInfoWindow()
                true
            }
        }
        location()
    }


    /**
     * Keeps the text fields a marker was drawn with, so the detail bitmap can be built on demand;
     * detalisBitmap stays null until then.
     */
    @Keep
    data class MakerInfo(
        var simpleBitmap: BitmapDescriptor,
        var detalisBitmap: BitmapDescriptor?,
        var down: String,
        var up: String,
        var time: String,
        var address: String,
        var netType: Int
    )

    /**
     * Empties the stored entries first, so markers afterwards holds only this batch.
     */
    private fun addMarkers(datas: ArrayList<Map<*, *>>, aMap: TencentMap) {
        tryCatch { if (markers != null) markers!!.clear() }
        /**
         * Allows several info windows at once, so each showInfoWindow in the loop stays open
         * instead of closing the previous one.
         */
        aMap.enableMultipleInfowindow(true)
        for (maps in datas!!) {
            var options = MarkerOptions()
            // A missing key becomes an empty string; any other value is turned into text through
            // the string template.
            val down: String = "${maps["down"] ?: ""}"
            val up: String = "${maps["up"] ?: ""}"
            val address: String = "${maps["address"] ?: ""}"
            // Going through toString lets both numbers and numeric strings parse. A missing key
            // gives 0.0, and non-numeric text throws NumberFormatException.
            val latitude = maps["lat"]?.toString()?.toDouble() ?: 0.0
            val longitude = maps["lng"]?.toString()?.toDouble() ?: 0.0
            val time: String = "${maps["time"] ?: ""}"
            // Defaults to 1 when absent. Because the value passes through toString().toInt(), a
            // Double such as 3.0 would throw, since "3.0" is not an integer string.
            val netType: Int = maps["netType"]?.toString()?.toInt() ?: 1
            val simpleMarkerbitmap =
                BitmapDescriptorFactory.fromBitmap(
                    MakerCreater.createBitmap(
                        down,
                        up,
                        address,
                        time,
                        netType = netType
                    )
                )
            options.icon(simpleMarkerbitmap)
            options.position(LatLng(latitude, longitude))
            markers[options] = MakerInfo(
                simpleMarkerbitmap,
                null,
                down,
                up,
                time,
                address,
                netType
            )

            val marker = aMap.addMarker(options)
            marker.showInfoWindow()

        }
    }


    /**
     * tool func
     */
    private fun dropInto(marker: Marker) {
        // Drops the marker from the top of the screen onto its position over about 800 ms, on the
        // Handler of the calling thread.
        val aMap =
            aMapViewFactory.mapView.textureMapView.map
        val handler = Handler()
        val start: Long = SystemClock.uptimeMillis()
        val duration = 800L
        val end = marker.position
        val proj: Projection = aMap.projection
        val toScreenLocation: Point = proj.toScreenLocation(end)
        // The start point keeps the marker's screen x but sits at y = 0, the top edge, converted
        // back to a coordinate.
        val startLatLng: LatLng = proj.fromScreenLocation(Point(toScreenLocation.x, 0))
        val interpolator = AccelerateInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                // AccelerateInterpolator returns the square of the input. At 400 ms the fraction
                // is 0.5 and t is 0.25, so the marker is a quarter of the way down.
                val t = interpolator.getInterpolation(elapsed
                    .toFloat() / duration)
                marker.setPosition(
                    LatLng(
                        end.latitude * t + startLatLng.latitude * (1 - t),
                        end.longitude * t + startLatLng.longitude * (1 - t)
                    )
                )
                if (t < 1.0) {
                    // Schedules the next frame after 16 ms until t reaches 1.
                    handler.postDelayed(this, 16)
                }
            }
        })
    }


    override fun dispose() {
        // Exceptions from destroying the map view are swallowed so that super.dispose still runs.
        try {
            aMapViewFactory.mapView.dispose()
        } catch (e: Exception) {
        }
        super.dispose()
    }


    override fun onLocationChanged(tencentLocation: TencentLocation, error: Int, reason: String?) {
        // Only successful fixes are converted, copying provider, coordinates, accuracy and bearing
        // into an android Location; the bearing is narrowed to Float.
        if (error == TencentLocation.ERROR_OK && locationChangedListener != null) {
            val location = Location(tencentLocation.provider)
            location.latitude = tencentLocation.latitude
            location.longitude = tencentLocation.longitude
            location.accuracy = tencentLocation.accuracy
            location.bearing = tencentLocation.bearing.toFloat()
            locationChangedListener.onLocationChanged(location)
        }
    }

    override fun onStatusUpdate(p0: String?, p1: Int, p2: String?) {
        // Status changes are only logged.
        LogUtils.d("onLocaiton $p0  $p1  $p2")
    }


    /**
     * onNewMap lets the plugin set up the map of any replacement view that create builds.
     */
    class AMapViewFactory(var registrar: PluginRegistry.Registrar, private val onNewMap: () -> Unit) :
        PlatformViewFactory(StandardMessageCodec.INSTANCE) {

        /**
         * A single MapView is built here, and create returns that same instance for every viewId
         * until it is disposed, when a new one replaces it, so the platform views share it and
         * the lifecycle calls in the plugin reach whichever one is on screen.
         */
        var mapView = AMapView(registrar.activity(), registrar)

        override fun create(context: Context?, viewId: Int, args: Any?): AMapView {
            if (mapView.isDisposed) {
                mapView = AMapView(registrar.activity(), registrar)
                // The new view is resumed before onNewMap configures its map.
                mapView.textureMapView.onResume()
                onNewMap()
            }
            return mapView
        }
    }

    class AMapView(context: Context?, var registrar: PluginRegistry.Registrar) :
        PlatformView {
        var context: Context? = context


        /**
         * The context!! throws if the factory passes a null Activity.
         */
        val textureMapView = MapView(context!!)
        var isDisposed = false
        override fun getView(): View {
            return textureMapView
        }

        /**
         * Setting isDisposed tells the factory to build a fresh view on the next create.
         */
        override fun dispose() {
            isDisposed = true
            textureMapView.onDestroy()
        }
    }


    companion object {
        /**
         * Suffix of the registered view type.
         */
        const val A_MAP_VIEW = "AMapView"
    }
}
