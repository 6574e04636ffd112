#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their classes
# on the class path (target/classes), pins R.java's ids with a generated public.xml, runs aapt into
# target/resources.ap_ and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
pkg=com.lanvavia.uhmcs
res=$root/src/main/res
manifest=$root/src/main/AndroidManifest.xml
genres=$t/generated-res
gen=$t/generated-sources/aapt
mkdir -p "$t/classes" "$t/aar" "$genres/values" "$gen"

aar_res=()
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [[ ! -d $dir ]]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
    fi
    if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
        aar_res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# Each resource that res/ defines, as "type/RName realName"; R names have '_' where a style has '.'.
defined() {
    local d f type
    for d in "$res"/*/; do
        type=$(basename "$d"); type=${type%%-*}
        [[ $type == values ]] && continue
        for f in "$d"*; do
            [[ -f $f ]] || continue
            f=$(basename "$f"); echo "$type/${f%%.*} ${f%%.*}"
        done
    done
    cat "$res"/values*/*.xml 2>/dev/null \
        | grep -o '<\(string\|color\|dimen\|style\|bool\|integer\|plurals\|string-array\|integer-array\|array\) [^>]*name="[^"]*"' \
        | sed 's/<\([a-z-]*\) .*name="\([^"]*\)"/\1 \2/; s/^[a-z]*-array /array /' \
        | while read -r type n; do echo "$type/${n//./_} $n"; done
}

defined | sort -u | awk '
    FNR == NR { real[$1] = $2; next }
    /public static final class/ { type = $5 }
    /public static int/ {
        name = $4; value = $6; sub(/;/, "", value)
        if (type == "id") {
            ids = ids sprintf("    <item type=\"id\" name=\"%s\"/>\n", name)
            pub = pub sprintf("    <public type=\"id\" name=\"%s\" id=\"0x%08x\"/>\n", name, value)
        } else if ((type "/" name) in real) {
            pub = pub sprintf("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, real[type "/" name], value)
        }
    }
    END {
        print "<resources>\n" ids "</resources>" > ids_file
        print "<resources>\n" pub "</resources>" > pub_file
    }' ids_file="$genres/values/ids.xml" pub_file="$genres/values/public.xml" - "$root/src/main/java/com/lanvavia/uhmcs/R.java"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$manifest" -A "$root/src/main/assets" -S "$res" -S "$genres" "${aar_res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$t/resources.ap_"
# The committed R.java is the R that is compiled.
rm -f "$gen/com/lanvavia/uhmcs/R.java"

mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$pkg
PROPS
