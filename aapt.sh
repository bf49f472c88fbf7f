#!/bin/bash
# Unpacks the AARs that Maven copied (their classes onto the class path) and runs aapt v1, which
# makes R for the app and for each AAR's package and the resource file that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=""
for f in $T/aar-main/*.aar $T/aar-test/*.aar; do
  name=$(basename "$f" .aar); d=$T/aar/$name
  [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  dest=$T/classes; [[ $f == $T/aar-test/* && ! -f $T/aar-main/$name.aar ]] && dest=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
