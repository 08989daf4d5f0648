#!/bin/sh
# Unpacks the aar dependencies that maven-dependency-plugin copied to target/aars and compiles the
# app's resources together with theirs: R.java for the app and each library package, and
# target/resources.ap_ for Robolectric. Installs Debian's aapt and framework-res.apk when missing.
set -e
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
T=target
rm -rf $T/aar $T/aar-classes $T/generated-sources/r
mkdir -p $T/aar $T/aar-classes $T/generated-sources/r
RES=""
PACKAGES=""
for AAR in $T/aars/*.aar; do
    DIR=$T/aar/$(basename "$AAR" .aar)
    unzip -qo "$AAR" -d "$DIR"
    if [ -f "$DIR/classes.jar" ]; then
        unzip -qo "$DIR/classes.jar" -d $T/aar-classes -x 'META-INF/*.kotlin_module'
    fi
    if [ -d "$DIR/res" ]; then
        RES="$RES -S $DIR/res"
    fi
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -n 1)"
done
ASSETS=""
if [ -d src/main/assets ]; then
    ASSETS="-A src/main/assets"
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${PACKAGES#:}"
