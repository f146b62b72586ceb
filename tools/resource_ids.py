#!/usr/bin/env python3
"""Moves the resource types in an aapt package to the type numbers that R.java gives.

Debian's aapt always numbers attr as type 1, while src/main/java/com/zalletor/game/R.java starts
with drawable at 0x7f01. res/values/public.xml pins every id one type higher; this step moves type
N down to N-1 (and the empty attr type to the end) in resources.arsc, in its type string pool and in
every resource reference inside the compiled XML files.

usage: resource_ids.py <in.ap_> <out.ap_>
"""
import struct
import sys
import zipfile


def new_type(old, count):
    return count if old == 1 else old - 1


def remap_references(data, count):
    out = bytearray(data)
    i = out.find(b'\x08\x00\x00', 0)
    while i != -1 and i + 8 <= len(out):
        if out[i + 3] in (1, 2) and out[i + 7] == 0x7f and 1 <= out[i + 6] <= count:
            out[i + 6] = new_type(out[i + 6], count)
        i = out.find(b'\x08\x00\x00', i + 1)
    return bytes(out)


def remap_table(data):
    out = bytearray(data)
    table_header = struct.unpack_from('<H', out, 2)[0]
    pos = table_header
    while pos < len(out):
        kind, header, size = struct.unpack_from('<HHI', out, pos)
        if kind == 0x0200:
            type_strings = struct.unpack_from('<I', out, pos + 268)[0]
            pool = pos + type_strings
            pool_header = struct.unpack_from('<H', out, pool + 2)[0]
            count = struct.unpack_from('<I', out, pool + 8)[0]
            offsets = list(struct.unpack_from('<%dI' % count, out, pool + pool_header))
            moved = [0] * count
            for old in range(1, count + 1):
                moved[new_type(old, count) - 1] = offsets[old - 1]
            struct.pack_into('<%dI' % count, out, pool + pool_header, *moved)
            chunk = pos + header
            while chunk < pos + size:
                ckind, _, csize = struct.unpack_from('<HHI', out, chunk)
                if ckind in (0x0201, 0x0202):
                    out[chunk + 8] = new_type(out[chunk + 8], count)
                chunk += csize
            return remap_references(bytes(out), count), count
        pos += size
    raise SystemExit('no package in resources.arsc')


def main(source, target):
    with zipfile.ZipFile(source) as zin:
        table, count = remap_table(zin.read('resources.arsc'))
        with zipfile.ZipFile(target, 'w') as zout:
            for info in zin.infolist():
                data = table if info.filename == 'resources.arsc' else zin.read(info)
                if info.filename.endswith('.xml'):
                    data = remap_references(data, count)
                zout.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
