# Called by the build (pom.xml) with the path of every AAR that Maven resolved: unpacks each into
# target/aar/N, its classes into target/classes, then makes R and target/app.ap_ with aapt.
o=target/aar
rm -rf $o && mkdir -p $o/gen target/classes || exit 1
n=0 res= pkgs=
for a; do
    n=$((n + 1)) && d=$o/$n && unzip -qo "$a" -d $d || exit 1
    if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d target/classes -x 'META-INF/*' || exit 1; fi
    if [ -d $d/res ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -J $o/gen --extra-packages ${pkgs#:} &&
    javac --release 8 -nowarn -d target/classes $(find $o/gen -name R.java)
