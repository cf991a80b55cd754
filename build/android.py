#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
to target/aar, puts their classes on the class paths, makes R for the app and each library with
Debian's aapt, and tells Robolectric where the manifest and the resource package are.

Usage: python3 build/android.py PROJECT_DIR
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
unpacked = os.path.join(target, "aar", "unpacked")
framework = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar, out, dest):
    """Unzips the AAR to out, and its classes.jar and libs/*.jar into dest."""
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                j.extractall(dest, [n for n in j.namelist() if not n.startswith("META-INF")])


def fix_res(res, seen_attrs):
    """aapt1 rejects <id name=".."/> in values, and an attr defined again with a format or values:
    the definition aapt reads first stays, the others become bare references."""
    def attr(m):
        name = re.search(r'name="([^"]+)"', m.group(1)).group(1)
        if 'format="' not in m.group(1) and not m.group(2):
            return m.group(0)
        if name in seen_attrs:
            return '<attr name="%s"/>' % name
        seen_attrs.add(name)
        return m.group(0)
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr((?:\s+[\w:]+="[^"]*")*)\s*(?:/>|>(.*?)</attr>)', attr, text,
                      flags=re.S)
        open(path, "w", encoding="utf-8").write(text)


shutil.rmtree(unpacked, ignore_errors=True)
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
packages, res_dirs, seen = [], [], set()
for scope, dest in (("main", classes), ("test", test_classes)):
    for aar in sorted(glob.glob(os.path.join(target, "aar", scope, "*.aar"))):
        if scope == "test" and os.path.exists(os.path.join(target, "aar", "main", os.path.basename(aar))):
            continue
        out = os.path.join(unpacked, os.path.basename(aar)[:-4])
        unpack_classes(aar, out, dest)
        res = os.path.join(out, "res")
        if scope == "main" and os.path.isdir(res) and os.listdir(res):
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res_dirs.append(res)

# aapt reads the rightmost -S first, so its definitions are the ones kept.
for res in reversed(res_dirs):
    fix_res(res, seen)

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--extra-packages", ":".join(packages),
       "-M", manifest, "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", framework, "-J", r_dir, "-F", apk]
subprocess.run(cmd, check=True)

config = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\n"
            "android_custom_package=ru.quavinex.paranoiafree\n" % (manifest, apk))
