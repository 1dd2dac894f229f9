#!/usr/bin/env bash
# Compiles app + AAR resources with Debian's aapt, generates library R classes,
# and writes Robolectric's com/android/tools/test_config.properties.
# Usage: android-res.sh <basedir> <builddir> <app package>
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FW" ] || ! command -v unzip >/dev/null 2>&1 \
   || ! /usr/bin/python3 -c 'import onnx, numpy' 2>/dev/null; then
  if [ "$(id -u)" = 0 ]; then
    echo "[android-res] installing aapt android-framework-res python3-onnx" >&2
    (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip \
      python3-onnx python3-numpy) >/dev/null
  else
    echo "[android-res] need: apt-get install -y aapt android-framework-res python3-onnx python3-numpy" >&2; exit 1
  fi
fi
# newest API level framework-res.apk knows (Debian: Android 10 = 29)
FW_API=${FW_API:-29}
# framework attrs newer than FW_API that AAR declare-styleables use: styleable:attr:id (id from android.R.attr, API 35)
NEW_ATTRS=(ColorStateListItem:lStar:0x01010647)
AAR=$OUT/aar; RES=$OUT/aar-res;
# unpack AARs (copied by maven-dependency-plugin) and merge their classes into target/classes
CLASSES=$OUT/classes; mkdir -p "$CLASSES"
for f in "$OUT"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$AAR/$n"
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*'
  done
done
 GEN=$OUT/generated-sources/r; APK=$OUT/resources.ap_
rm -rf "$RES" "$GEN"; mkdir -p "$RES" "$GEN"
S_ARGS=(); PKGS=()
for d in "$AAR"/*/; do
  name=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    mkdir -p "$RES/$name"
    for rd in "$d"/res/*/; do
      q=$(basename "$rd")
      v=$(echo "$q" | sed -n 's/.*-v\([0-9]\+\)$/\1/p')
      if [ -n "$v" ] && [ "$v" -gt "$FW_API" ]; then continue; fi
      cp -r "$rd" "$RES/$name/$q"
      # aapt2-only syntax that aapt1 rejects
      case "$q" in values*)
        for na in "${NEW_ATTRS[@]}"; do sed -i "/<attr name=\"android:$(echo "$na" | cut -d: -f2)\"\/>/d" "$RES/$name/$q"/*.xml; done
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' "$RES/$name/$q"/*.xml;; esac
    done
    S_ARGS+=(-S "$RES/$name")
  fi
done
# Robolectric reads the manifest that aapt packs: the app's, merged with compose ui-test-manifest's host activity
# (as Gradle merges it for tests); Debian's aapt knows API 29, so the API 35 service type is left out of that copy
MAN=$OUT/test-manifest/AndroidManifest.xml; mkdir -p "$(dirname "$MAN")"
sed 's/ android:foregroundServiceType="mediaProcessing"//; s#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$MAN"
# assets for tests and runs: the app's own, plus the stand-in models (stubs/make_models.py) made under $OUT
MODELS=$OUT/models; ASSETS=$OUT/merged-assets
if [ ! -f "$MODELS/yunet_face.onnx" ] || [ "$BASE/stubs/make_models.py" -nt "$MODELS/yunet_face.onnx" ]; then
  /usr/bin/python3 "$BASE/stubs/make_models.py" "$MODELS"
fi
rm -rf "$ASSETS"; mkdir -p "$ASSETS"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
cp "$MODELS"/*.onnx "$ASSETS/"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MAN" \
  -S "$BASE/src/main/res" "${S_ARGS[@]}" \
  -A "$ASSETS" \
  -I "$FW" -J "$GEN" --extra-packages "$EXTRA" -F "$APK" >"$OUT/aapt.log" 2>&1 \
  || { cat "$OUT/aapt.log" >&2; exit 1; }
python3 "$BASE/scripts/patch-r.py" "$GEN" "${NEW_ATTRS[@]}"
# the app keeps its hand-written R.java: check the pinned ids agree, then drop the generated one
APP_R="$GEN/${APP_PKG//.//}/R.java"
HAND_R="$BASE/src/main/java/${APP_PKG//.//}/R.java"
if [ -f "$HAND_R" ]; then
  ids() { grep -o 'int [A-Za-z0-9_]*=0x[0-9a-fA-F]*\|int [A-Za-z0-9_]* = 0x[0-9a-fA-F]*' "$1" | tr -d ' ' ; }
  # every id in the hand-written R must appear with the same value in aapt's R
  python3 - "$HAND_R" "$APP_R" <<'PY'
import re,sys
def parse(p):
    out={}; cls=None
    for line in open(p):
        m=re.search(r'class\s+(\w+)',line)
        if m: cls=m.group(1)
        for n,v in re.findall(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)',line):
            out[f'{cls}.{n}']=int(v,16)
    return out
hand,gen=parse(sys.argv[1]),parse(sys.argv[2])
bad=[f'{k}: R.java={hex(v)} aapt={hex(gen[k]) if k in gen else None}' for k,v in hand.items() if gen.get(k)!=v]
if bad:
    print('[android-res] hand-written R.java does not match compiled resources (pin ids in res/values/public.xml):',*bad,sep='\n  ',file=sys.stderr); sys.exit(1)
PY
  rm -f "$APP_R"
fi
# Robolectric binary-resources config (read from the test classpath)
TC=$OUT/test-classes/com/android/tools
mkdir -p "$TC"
cat > "$TC/test_config.properties" <<PROPS
android_merged_manifest=$MAN
android_merged_assets=$ASSETS
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
