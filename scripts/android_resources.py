#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Unpacks the AARs that dependency:copy-dependencies put in target/aars/{main,test}: their
   classes go to target/classes (test-only ones to target/test-classes), their res to target/aar.
2. Rewrites what aapt v1 rejects in the library resources (meaning unchanged).
3. Links the app's and the libraries' resources with aapt into target/resources.ap_ and R classes.
   The first commit's R.java files keep their numeric ids: the ids are pinned with <public>
   entries, aapt's own R for those packages is dropped, and every constant is compared with
   aapt's R.txt, so a wrong id fails the build.
4. Writes the test config through which Robolectric finds the packaged resources.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
ASSETS = os.path.join(ROOT, "src/main/assets")
FIXED_R = {  # package -> the first commit's R.java, whose ids stay
    "com.valnerex.danmaku": "src/main/java/com/valnerex/danmaku/R.java",
    "androidx.recyclerview": "src/main/java/androidx/recyclerview/R.java",
}
# Type ids for types that no fixed R names; every type needs one pin, and 0x01 stays empty.
FREE_TYPE_IDS = {"animator": 0x02, "bool": 0x04, "integer": 0x09, "interpolator": 0x0a,
                 "anim": 0x0c, "plurals": 0x0f, "array": 0x13}


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, "aar", name)
    if os.path.isdir(out):
        return None
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir)
    return out


def fix_library_res(res):
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        new = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def fixed_constants():
    """(package, type, name, value) of every int constant in the first commit's R files."""
    out = []
    for package, rel in FIXED_R.items():
        kind = None
        for line in open(os.path.join(ROOT, rel), encoding="utf-8"):
            m = re.search(r"class (\w+)\s*\{", line)
            if m and m.group(1) != "R":
                kind = m.group(1)
            m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
            if m and kind and kind != "styleable":
                out.append((package, kind, m.group(1), int(m.group(2), 0)))
    return out


def read_r_txt(path):
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split()
        if len(parts) >= 4 and parts[0] == "int" and parts[1] != "styleable":
            table[(parts[1], parts[2])] = int(parts[3], 0)
    return table


def aapt(res_dirs, packages, gen_dir, txt_dir, apk=None):
    os.makedirs(gen_dir, exist_ok=True)
    os.makedirs(txt_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK]
    for res in res_dirs:
        cmd += ["-S", res]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    cmd += ["-J", gen_dir, "--output-text-symbols", txt_dir]
    if apk:
        cmd += ["-F", apk]
        if os.path.isdir(ASSETS):
            cmd += ["-A", ASSETS]
    subprocess.run(cmd, check=True)
    return read_r_txt(os.path.join(txt_dir, "R.txt"))


def style_names(res_dirs):
    names = {}
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "values*", "*.xml")):
            for name in re.findall(r'<style\s+name="([^"]+)"', open(path, encoding="utf-8").read()):
                names.setdefault(name.replace(".", "_"), name)
    return names


def main():
    for d in ["aar", "generated-sources/r", "aapt"]:
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    classes = os.path.join(T, "classes")
    test_classes = os.path.join(T, "test-classes")
    libraries = []
    for aar in sorted(glob.glob(os.path.join(T, "aars/main/*.aar"))):
        out = unpack(aar, classes)
        if out:
            libraries.append(out)
    for aar in sorted(glob.glob(os.path.join(T, "aars/test/*.aar"))):
        unpack(aar, test_classes)

    lib_res, packages = [], []
    for lib in libraries:
        res = os.path.join(lib, "res")
        if os.path.isdir(res):
            fix_library_res(res)
            lib_res.append(res)
        manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if package not in FIXED_R and package not in packages:
            packages.append(package)
    res_dirs = ([APP_RES] if os.path.isdir(APP_RES) else []) + lib_res

    # Every id: those named in any XML (aapt v1 fails on forward references) and the fixed R's.
    constants = fixed_constants()
    ids = {c[2] for c in constants if c[1] == "id"}
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
            ids.update(re.findall(r"@\+?id/([A-Za-z0-9_.]+)", open(path, encoding="utf-8").read()))
    generated = os.path.join(T, "aapt", "res")
    values = os.path.join(generated, "values")
    os.makedirs(values)
    with open(os.path.join(values, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids))
                + "</resources>\n")
    res_dirs.append(generated)

    # First pass: which resources exist. Second pass: the same with the fixed ids pinned.
    first = aapt(res_dirs, [], os.path.join(T, "aapt", "gen1"), os.path.join(T, "aapt", "txt1"))
    styles = style_names(res_dirs)
    pins, pinned_types = [], set()
    for _, kind, name, value in constants:
        real = styles.get(name, name) if kind == "style" else name
        if (kind, name) in first:
            pins.append((kind, real, value))
            pinned_types.add(kind)
    type_ids = dict(FREE_TYPE_IDS, **{k: v >> 16 & 0xff for _, k, _, v in constants})
    for kind in sorted({k for k, _ in first} - pinned_types):
        if kind not in type_ids:
            sys.exit(f"android_resources: no type id chosen for resource type '{kind}'")
        taken = {v & 0xffff for _, k, _, v in constants if k == kind}
        entry = min(set(range(len(taken) + 1)) - taken)
        name = min(n for k, n in first if k == kind)
        pins.append((kind, name, 0x7f000000 | type_ids[kind] << 16 | entry))
    with open(os.path.join(values, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "".join(
            f'  <public type="{k}" name="{n}" id="0x{v:08x}"/>\n' for k, n, v in pins) + "</resources>\n")

    gen = os.path.join(T, "generated-sources", "r")
    final = aapt(res_dirs, packages, gen, os.path.join(T, "aapt", "txt"), os.path.join(T, "resources.ap_"))
    os.remove(os.path.join(gen, "com", "valnerex", "danmaku", "R.java"))
    wrong = [f"{p}.R.{k}.{n} = {v:#x}, but aapt gave {final[(k, n)]:#x}"
             for p, k, n, v in constants if (k, n) in final and final[(k, n)] != v]
    if wrong:
        sys.exit("android_resources: ids differ from the fixed R:\n  " + "\n  ".join(wrong))

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={T}/resources.ap_\n")


if __name__ == "__main__":
    main()
