#!/usr/bin/env python3
"""Prepares the Android parts of the Maven build (run by exec-maven-plugin).

1. Unpacks the classes of the AARs and jars that maven-dependency-plugin copied into
   target/android/libs into target/classes (androidx.test:monitor into target/test-classes).
2. Rewrites a copy of the libraries' resources into what Debian's aapt (v1) parses, pins the ids
   of com.jalderex.wallpapersetter.R (the first commit's R.java is the one source of truth),
   links src/main/res with them into target/android/resources.ap_ and writes the libraries'
   R classes into target/generated-sources/aapt.
3. Points Robolectric at the manifest and the linked resources (test_config.properties).

usage: android_prepare.py <project dir> <target dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.jalderex.wallpapersetter"
# Their R classes are in the first commit and compiled as they are.
OWN_R_PACKAGES = {APP_PACKAGE, "androidx.fragment", "androidx.coordinatorlayout"}


def unpack_classes(archive, dest):
    """Extracts the .class files of a jar (or of an AAR's classes.jar and libs/*.jar)."""
    with zipfile.ZipFile(archive) as z:
        if archive.endswith(".aar"):
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    tmp = os.path.join(dest, ".tmp.jar")
                    with open(tmp, "wb") as out:
                        out.write(z.read(name))
                    unpack_classes(tmp, dest)
                    os.remove(tmp)
            return
        for name in z.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/") \
                    and not name.endswith("module-info.class"):
                z.extract(name, dest)


def read_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for root, _, files in os.walk(res):
            if os.path.basename(root).startswith("values"):
                for f in files:
                    text = open(os.path.join(root, f), encoding="utf-8").read()
                    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros[name] = value
    return macros


def rewrite_resources(res_dir, macros):
    """The five rewrites that let aapt v1 parse the libraries' resources."""
    for root, _, files in os.walk(res_dir):
        folder = os.path.basename(root)
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", new)
                new = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                             lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
                new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                             r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
            elif folder.startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, "w", encoding="utf-8") as out:
                    out.write(new)


def pinned_values(r_java):
    """public.xml entries (and id declarations) from the first commit's R.java."""
    text = open(r_java, encoding="utf-8").read()
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    pins = {}
    for type_name, body in re.findall(r"static final class (\w+) \{(.*?)\n  \}", text, re.S):
        for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", body):
            res_name = name.replace("_", ".") if type_name == "style" else name
            if type_name == "id":
                lines.append(f'  <item type="id" name="{res_name}"/>')
            lines.append(f'  <public type="{type_name}" name="{res_name}" id="{value}"/>')
            pins[(type_name, name)] = value
    lines.append("</resources>")
    return "\n".join(lines) + "\n", pins


def main(project, target):
    android = os.path.join(target, "android")
    libs = os.path.join(android, "libs")
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    for d in (classes, test_classes):
        os.makedirs(d, exist_ok=True)

    res_root = os.path.join(android, "res")
    shutil.rmtree(res_root, ignore_errors=True)
    lib_res, packages = [], []
    for archive in sorted(os.listdir(libs)):
        path = os.path.join(libs, archive)
        unpack_classes(path, classes)
        if not archive.endswith(".aar"):
            continue
        with zipfile.ZipFile(path) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            members = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not members:
                continue
            dest = os.path.join(res_root, archive[:-4])
            z.extractall(dest, members)
            lib_res.append(os.path.join(dest, "res"))
            if package not in OWN_R_PACKAGES:
                packages.append(package)
    unpack_classes(os.path.join(android, "tools", "monitor.aar"), test_classes)

    macros = read_macros(lib_res)
    for res in lib_res:
        rewrite_resources(res, macros)

    app_res = os.path.join(res_root, "app")
    shutil.copytree(os.path.join(project, "src", "main", "res"), app_res)
    r_java = os.path.join(project, "src", "main", "java", *APP_PACKAGE.split("."), "R.java")
    public_xml, pins = pinned_values(r_java)
    with open(os.path.join(app_res, "values", "public.xml"), "w", encoding="utf-8") as out:
        out.write(public_xml)

    sources = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(sources, ignore_errors=True)
    os.makedirs(sources)
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(android, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "--extra-packages", ":".join(packages), "-M", manifest, "-S", app_res]
    for res in lib_res:
        cmd += ["-S", res]
    cmd += ["-I", os.path.join(android, "tools", "android-all-14.jar"), "-F", apk, "-J", sources]
    subprocess.run(cmd, check=True)

    # The app's R stays the first commit's; the linked table must give the same ids.
    generated = os.path.join(sources, *APP_PACKAGE.split("."), "R.java")
    text = open(generated, encoding="utf-8").read()
    for (type_name, name), value in pins.items():
        body = re.search(r"class %s \{(.*?)\n    \}" % type_name, text, re.S).group(1)
        found = re.search(r"int %s=(0x[0-9a-f]+);" % re.escape(name), body)
        if not found or int(found.group(1), 16) != int(value, 16):
            sys.exit(f"aapt gave R.{type_name}.{name} another id than R.java ({value})")
    os.remove(generated)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as out:
        out.write(f"android_merged_manifest={manifest}\n"
                  f"android_resource_apk={apk}\n"
                  f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
