#!/bin/bash
# Android resource step for a Maven-only build (no Gradle, no Android SDK).
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin:build-classpath
# wrote the resolved class paths (in Maven's order) to target/cp-main.txt and target/cp-test.txt.
#  1. unzip every AAR once into target/aars/<artifact>-<version>-<hash>, fixing aapt2-only res syntax (aapt1-compat.py)
#  2. put each AAR's classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test-only AARs);
#     both folders are on Maven's compile/test class paths already
#  3. aapt (aapt1, Debian) links app res + every AAR's res (overlays) against API-29 framework-res.apk into
#     target/android/resources.ap_, writes the app's R.java, and small R classes for every library package
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
# After changing dependency versions run `mvn clean`: classes of old AAR versions would stay in target/classes.
set -euo pipefail
BASEDIR=$1
TARGET=$2
STRIP=${3:-false}          # true: drop android:lStar & -v31+ qualifiers from AAR res (lets newer AndroidX link on API 29)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$TARGET/aars
OUT=$TARGET/android
GEN=$TARGET/generated-sources/r
mkdir -p "$AARS" "$OUT" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

aar_list() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }

# ---- 1+2: unpack AARs, classes onto the class path --------------------------------------
unpack() { # $1 = aar file, $2 = classes dir
  local aar=$1 dest=$2 name dir
  name="$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-6)"
  dir=$AARS/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ] || [ "$(cat "$dir/.done")" != "strip=$STRIP" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" >&2
    if [ -d "$dir/res" ]; then
      python3 "$BASEDIR/aapt1-compat.py" "$dir/res" $( [ "$STRIP" = true ] && echo --strip-api31 )
    fi
    echo "strip=$STRIP" > "$dir/.done"
  fi
  if [ "$dir/.done" -nt "$dest/.aar-$name" ] 2>/dev/null || [ ! -f "$dest/.aar-$name" ]; then
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$dest" >&2
    done
    rm -f "$dest/module-info.class" "$dest/META-INF/MANIFEST.MF"
    touch "$dest/.aar-$name"
  fi
  echo "$dir"
}

MAIN_DIRS=(); TEST_DIRS=()
while read -r aar; do MAIN_DIRS+=("$(unpack "$aar" "$TARGET/classes")"); done < <(aar_list "$TARGET/cp-main.txt")
while read -r aar; do
  case " $(aar_list "$TARGET/cp-main.txt" | tr '\n' ' ') " in *" $aar "*) continue;; esac
  TEST_DIRS+=("$(unpack "$aar" "$TARGET/test-classes")")
done < <(aar_list "$TARGET/cp-test.txt")

# ---- 3: aapt ------------------------------------------------------------------------------
STAMP=$OUT/.aapt-stamp
NEWEST=$(find "$BASEDIR/src/main/res" "$BASEDIR/src/main/AndroidManifest.xml" "$TARGET/cp-main.txt" "$TARGET/cp-test.txt" \
         "$BASEDIR/build-res.sh" "$BASEDIR/aapt1-compat.py" \
         $( [ -d "$BASEDIR/src/main/assets" ] && echo "$BASEDIR/src/main/assets") -newer "$STAMP" 2>/dev/null | head -1 || true)
if [ -f "$STAMP" ] && [ -z "$NEWEST" ] && [ -f "$OUT/resources.ap_" ] && [ "$(cat "$STAMP")" = "strip=$STRIP" ]; then
  echo "aapt: up to date"
else
  # aapt1 does not know the res/navigation type (aapt2-only): stage the app's res, move navigation/*.xml to xml/,
  # rewrite @navigation/ references to @xml/, and add an R.navigation alias class after linking
  APPRES=$OUT/res-app
  rm -rf "$APPRES"; cp -r "$BASEDIR/src/main/res" "$APPRES"
  NAVS=()
  if [ -d "$APPRES/navigation" ]; then
    mkdir -p "$APPRES/xml"
    for f in "$APPRES"/navigation/*.xml; do NAVS+=("$(basename "$f" .xml)"); mv "$f" "$APPRES/xml/"; done
    rmdir "$APPRES/navigation"
    grep -rl '@navigation/' "$APPRES" | xargs -r sed -i 's#@navigation/#@xml/#g'
  fi
  python3 "$BASEDIR/aapt1-compat.py" "$APPRES"
  # aapt1 requires attr to be the first type (0x01); aapt2 puts it at 0x03 (after anim, animator)
  for f in "$APPRES"/values*/public.xml; do
    [ -f "$f" ] && sed -i -E '/type="attr"/ s/id="0x7f03([0-9a-fA-F]{4})"/id="0x7f01\1"/' "$f"
  done
  if [ "$STRIP" = true ]; then   # attrs that stand in for API 31+ android attrs in library styleables
    printf '<resources>\n  <attr name="compat_android_lStar" format="float"/>\n</resources>\n' > "$APPRES/values/aapt1_compat_attrs.xml"
  fi
  RES_ARGS=(-S "$APPRES")     # first -S wins; the rest are overlays (--auto-add-overlay)
  PKGS=()
  rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
  for d in "${MAIN_DIRS[@]}" "${TEST_DIRS[@]}"; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # androidx.cardview's R is the first commit's own src/main/java/androidx/cardview/R.java (fixed ids, public.xml)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ "$pkg" != androidx.cardview ] && PKGS+=("$pkg")
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
  done
  [ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$OUT/assets/"
  cp "$BASEDIR/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
  rm -rf "$GEN"; mkdir -p "$GEN"
  set -x
  aapt package -f -m --auto-add-overlay \
    -M "$OUT/AndroidManifest.xml" \
    -I "$FRAMEWORK" \
    "${RES_ARGS[@]}" \
    -A "$OUT/assets" \
    -J "$GEN" \
    --output-text-symbols "$OUT" \
    -F "$OUT/resources.ap_"
  { set +x; } 2>/dev/null
  RJ=$GEN/$(echo "$APP_PKG" | tr . /)/R.java
  # library R classes: instead of aapt's --extra-packages (a full copy of R per package: 15 s and 2.5 MB each here),
  # tiny R classes whose nested classes extend the app's; getstatic resolves fields through the superclass
  TYPES=$(sed -n 's/^    public static final class \([a-z_]*\) {/\1/p' "$RJ")
  sed -i 's/^    public static final class \([a-z_]*\) {/    public static class \1 {/' "$RJ"
  for pkg in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
    d=$GEN/$(echo "$pkg" | tr . /); mkdir -p "$d"
    { echo "package $pkg;"; echo "public final class R {"; echo "    private R() {}"
      for t in $TYPES; do echo "    public static final class $t extends $APP_PKG.R.$t {}"; done
      echo "}"; } > "$d/R.java"
  done
  # R.styleable.S_android_lStar fields that library code reads (see aapt1-compat.py --strip-api31)
  cat "$AARS"/*/aapt1-styleable-aliases.txt 2>/dev/null | sort -u > "$OUT/styleable-aliases.txt" || true
  if [ -s "$OUT/styleable-aliases.txt" ]; then
    python3 - "$RJ" "$OUT/styleable-aliases.txt" <<'PY'
import sys, re
rj, al = sys.argv[1], sys.argv[2]
src = open(rj).read()
lines = []
for l in open(al):
    s, a = l.split()
    m = re.search(r'\bint %s_compat_android_%s\s*=\s*(\d+);' % (s, a), src)
    if m:
        lines.append('        public static final int %s_android_%s = %s;' % (s, a, m.group(1)))
src = src.replace('    public static class styleable {\n', '    public static class styleable {\n' + '\n'.join(lines) + '\n', 1)
open(rj, 'w').write(src)
PY
  fi
  if [ ${#NAVS[@]} -gt 0 ]; then
    { echo "    public static final class navigation {"
      for n in "${NAVS[@]}"; do echo "        public static final int $n = xml.$n;"; done
      echo "    }"; echo "}"; } > "$OUT/nav-alias.txt"
    sed -i '$ d' "$RJ"   # drop the closing brace of class R
    cat "$OUT/nav-alias.txt" >> "$RJ"
  fi
  echo "strip=$STRIP" > "$STAMP"
fi

# ---- 4: Robolectric's build-system properties ------------------------------------------------
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
