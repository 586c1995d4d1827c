#!/bin/sh
# Unpacks the library AARs that Maven copied to target/aar, puts their classes into target/classes
# and makes R (for the app and every AAR's package) and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-x
RES="-S src/main/res"
PKGS=""
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }  # 11: nothing but META-INF
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES="$RES -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    PKGS="${PKGS:+$PKGS:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  ${PKGS:+--extra-packages $PKGS} -F $T/resources.ap_
