/* Stand-in for the vendor's native library libbtcardlib (BleUtil's natives): filled in by the native issue. */
