#!/bin/bash
# Links src/main/res with the AARs' res through Debian's aapt: R classes (resources.R for the app,
# one per AAR package) and the resource apk that Robolectric reads. AAR classes go onto the class path.
set -euo pipefail
T=$1; FW=$2; A=$T/aars; GEN=$T/generated-sources/r
rm -rf "$A" "$GEN"; mkdir -p "$A" "$GEN" "$T/classes" "$T/test-classes"
for f in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  n=$(basename "$f" .aar); [ -d "$A/$n" ] && continue
  mkdir -p "$A/$n"; unzip -q -o "$f" -d "$A/$n"
  case "$f" in */aar/main/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$A/$n"/classes.jar "$A/$n"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'; done
done
# aapt1 fix-ups of aapt2-era AAR res
find "$A" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
mkdir -p "$A/_ids/res/values"
{ echo '<resources>'; grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$A"/*/res | sed -E 's#@\+?id/##' | sort -u \
  | sed -E 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > "$A/_ids/res/values/aar_ids.xml"
S=(-S src/main/res); PKGS="com.melrinia.cashdesk.mobile:com.melrinia.cashdesk.mobile.views.fragments"
for d in "$A"/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" "${S[@]}" "${ASSETS[@]}" \
  -J "$GEN" --custom-package resources --extra-packages "$PKGS" -F "$T/resources.ap_"
