#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources). Turns the AARs that
# maven-dependency-plugin copied into target/aar-files into:
#   target/classes/                 library classes (classes.jar + libs/*.jar)
#   target/generated-sources/r/     R.java for the app + every library package
#   target/android/resources.ap_    compiled resources (aapt v1)
#   target/android/AndroidManifest.xml  app manifest + libraries' <application> children
#   target/android/assets/          merged assets
set -euo pipefail
BASE=${1:-.}; cd "$BASE"
T=target; A=$T/android; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $A $T/aar $T/generated-sources/r; mkdir -p $A/res $A/assets $T/aar $T/classes $T/generated-sources/r
RES_ARGS=(-S src/main/res); PKGS=(); APPCHILDREN=$A/lib-application.xml; : > $APPCHILDREN
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n; mkdir -p $d; unzip -qo "$f" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $T/classes -x 'META-INF/*' ; done
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    mkdir -p $A/res/$n
    for rd in $d/res/*; do
      q=$(basename $rd)
      # aapt v1 + API-29 framework cannot compile resources qualified for API 31+
      if [[ $q =~ -v([0-9]+)$ ]] && (( ${BASH_REMATCH[1]} > 29 )); then continue; fi
      cp -r $rd $A/res/$n/
    done
    RES_ARGS+=(-S $A/res/$n)
  fi
  [ -d $d/assets ] && cp -r $d/assets/. $A/assets/
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -s $d/R.txt ] && [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then PKGS+=($p); fi
  # <application> children of the library manifest (providers, services, receivers, meta-data)
  perl -0777 -ne 'print "$1\n" if m{<application\b[^>]*?(?<!/)>(.*)</application>}s' $d/AndroidManifest.xml \
    | sed "s/\${applicationId}/$APP_PKG/g" >> $APPCHILDREN
done
# the real manifest merger fuses components declared by several libraries (e.g. ML Kit's
# MlKitComponentDiscoveryService, one <meta-data> registrar per library): do the same
perl -0777 -i -pe 'my %seen; s{<(service|provider|activity|receiver)\b([^>]*?android:name="([^"]+)"[^>]*?)(?:/>|>(.*?)</\1>)}{ my($t,$a,$n,$b)=($1,$2,$3,$4//""); if(exists $seen{$n}){ $extra{$n}.=$b; "" } else { $seen{$n}=1; "<$t$a>\x{1}$n\x{1}$b</$t>" } }gse; s{\x{1}([^\x{1}]+)\x{1}}{$extra{$1}//""}ge' $APPCHILDREN
[ -d src/main/assets ] && cp -r src/main/assets/. $A/assets/
perl -0777 -pe 'BEGIN{local $/; open F,"<",shift; $c=<F>} s{</application>}{$c</application>}; s{<manifest\b}{<manifest xmlns:tools="http://schemas.android.com/tools"} unless /xmlns:tools=/' \
  $APPCHILDREN src/main/AndroidManifest.xml > $A/AndroidManifest.xml
# aapt v1 doesn't know aapt2-era syntax: inline <macro>s, rewrite <id name=x/>, drop format= on android: attrs in styleables
MACROS=$A/macros.txt
find $A/res -path '*/values*/*.xml' -print0 | xargs -0 perl -0777 -ne 'while(m{<macro name="([^"]+)">(.*?)</macro>}gs){print "$1\t$2\n"}' > $MACROS
find $A/res -name '*.xml' -print0 | xargs -0 perl -0777 -i -pe '
  BEGIN{local $/="\n"; open M,"<","'$MACROS'"; while(<M>){chomp; my($k,$v)=split /\t/,$_,2; $m{$k}=$v}}
  for my $i (1..4) { s{\@macro/([\w.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge }
  s{<macro name="[^"]+">.*?</macro>\s*}{}gs;
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<dimen name="([^"]+)">([-\d.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
  s{<attr name="android:lStar"\s*/>}{}g; s{\s+android:lStar="[^"]*"}{}g;
  s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;'
# aapt v1 rejects forward @id/ references inside a layout: declare them with @+id/
find $A/res -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -i -pe 's{"\@id/}{"\@+id/}g'
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $A/AndroidManifest.xml "${RES_ARGS[@]}" -I "$FW" -J $T/generated-sources/r \
  --extra-packages "$EXTRA" -F $A/resources.ap_
echo "android-res: $(ls $T/aar-files | wc -l) AARs, R packages: $EXTRA" | cut -c1-300
# androidx.core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar (API 31 attr, unknown to aapt v1/API 29):
# alias it to the index of the library's own app:lStar attribute
find $T/generated-sources/r -name R.java -print0 | xargs -0 perl -i -pe 's{^(\s*public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)}{$1\n        public static final int ColorStateListItem_android_lStar = $2;}'
