#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven resolved, links the app's resources with
# Debian's aapt into R classes and target/resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/aar-classes $T/aar-res $T/classes $T/generated-sources/r
IFS=: read -r -a AARS < $T/aars.txt || true
if ! cmp -s $T/aars.txt $T/aars/.list; then
	rm -rf $T/aars/* $T/aar-classes/* $T/aar-res/*
	for aar in "${AARS[@]}"; do
		name=$(basename "$aar" .aar)
		unzip -q -o "$aar" -d $T/aars/$name
		[ -f $T/aars/$name/classes.jar ] && unzip -q -o $T/aars/$name/classes.jar -d $T/aar-classes
		for lib in $T/aars/$name/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d $T/aar-classes; done
		if [ -d $T/aars/$name/res ]; then
			# aapt v1 rejects a few forms that newer AAR resources use: rewrite a copy
			cp -r $T/aars/$name/res $T/aar-res/$name
			find $T/aar-res/$name -path '*/values*' -name '*.xml' -exec sed -i -E \
				-e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
				-e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
				-e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
			find $T/aar-res/$name -type f -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
		fi
	done
	cp $T/aars.txt $T/aars/.list
fi
cp -r $T/aar-classes/. $T/classes/

# one aapt run for the app's R (four packages) and the binary resources
RES=(-S src/main/res)
for d in $T/aar-res/*; do [ -d "$d" ] && RES+=(-S "$d"); done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
	"${RES[@]}" "${ASSETS[@]}" --extra-packages com.obnomex.p4plib:com.obnomex.audio:com.obnomex.uilib \
	-J $T/generated-sources/r --output-text-symbols $T -F $T/resources.ap_

# an R class for each library package, with only that library's symbols and the app's linked ids
declare -A PKGTXT
for dir in $T/aars/*/; do
	[ -s "$dir/R.txt" ] || continue
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$pkg" ] && PKGTXT[$pkg]+="$dir/R.txt "
done
for pkg in "${!PKGTXT[@]}"; do
	out=$T/generated-sources/r/${pkg//.//}/R.java
	mkdir -p "$(dirname "$out")"
	# shellcheck disable=SC2086
	cat ${PKGTXT[$pkg]} | awk -v pkg="$pkg" '
		FNR == NR { key = $2 " " $3; line[key] = $0; next }
		{ key = $2 " " $3; if (!(key in line) || (key in done)) next; done[key] = 1; type = $2; syms[type] = syms[type] fmt(line[key]) }
		function fmt(l,   f, v) { split(l, f, " "); v = l; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
			if (f[1] == "int[]") return "\t\tpublic static final int[] " f[3] " = " v ";\n"
			return "\t\tpublic static final int " f[3] " = " v ";\n" }
		END { print "package " pkg ";\n\npublic final class R {"
			for (t in syms) print "\tpublic static final class " t " {\n" syms[t] "\t}"
			print "}" }' $T/R.txt - > "$out"
done

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obnomex.munchenmerkur
PROPS
