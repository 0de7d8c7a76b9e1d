package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int ambientEnabled = 2130968624;
        public static final int cameraBearing = 2130968691;
        public static final int cameraMaxZoomPreference = 2130968692;
        public static final int cameraMinZoomPreference = 2130968693;
        public static final int cameraTargetLat = 2130968694;
        public static final int cameraTargetLng = 2130968695;
        public static final int cameraTilt = 2130968696;
        public static final int cameraZoom = 2130968697;
        public static final int latLngBoundsNorthEastLatitude = 2130968942;
        public static final int latLngBoundsNorthEastLongitude = 2130968943;
        public static final int latLngBoundsSouthWestLatitude = 2130968944;
        public static final int latLngBoundsSouthWestLongitude = 2130968945;
        public static final int liteMode = 2130969033;
        public static final int mapType = 2130969048;
        public static final int uiCompass = 2130969297;
        public static final int uiMapToolbar = 2130969298;
        public static final int uiRotateGestures = 2130969299;
        public static final int uiScrollGestures = 2130969300;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130969301;
        public static final int uiTiltGestures = 2130969302;
        public static final int uiZoomControls = 2130969303;
        public static final int uiZoomGestures = 2130969304;
        public static final int useViewLifecycle = 2130969306;
        public static final int zOrderOnTop = 2130969320;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_uiZoomGestures = 21;
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_zOrderOnTop = 23;

        public static final int[] MapAttrs = new int[]{
                R.attr.ambientEnabled,
                R.attr.cameraBearing,
                R.attr.cameraMaxZoomPreference,
                R.attr.cameraMinZoomPreference,
                R.attr.cameraTargetLat,
                R.attr.cameraTargetLng,
                R.attr.cameraTilt,
                R.attr.cameraZoom,
                R.attr.latLngBoundsNorthEastLatitude,
                R.attr.latLngBoundsNorthEastLongitude,
                R.attr.latLngBoundsSouthWestLatitude,
                R.attr.latLngBoundsSouthWestLongitude,
                R.attr.liteMode,
                R.attr.mapType,
                R.attr.uiCompass,
                R.attr.uiMapToolbar,
                R.attr.uiRotateGestures,
                R.attr.uiScrollGestures,
                R.attr.uiScrollGesturesDuringRotateOrZoom,
                R.attr.uiTiltGestures,
                R.attr.uiZoomControls,
                R.attr.uiZoomGestures,
                R.attr.useViewLifecycle,
                R.attr.zOrderOnTop
        };

        private styleable() {
        }
    }

    public static final class id {
        public static final int hybrid = 2131296979;
        public static final int none = 2131297247;
        public static final int normal = 2131297248;
        public static final int satellite = 2131297411;
        public static final int terrain = 2131297610;

        private id() {
        }
    }
}
