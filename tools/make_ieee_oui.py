#!/usr/bin/env python3
"""Writes src/main/res/raw/ieee_oui.bin, the vendor table that OuiDatabase reads, from the
IEEE MA-L registry's oui.csv (Debian's ieee-data package installs it as
/usr/share/ieee-data/oui.csv).

    python3 tools/make_ieee_oui.py /usr/share/ieee-data/oui.csv [out.bin]

Layout, little-endian: "ieee_oui", the registry file's time in seconds (8 bytes), the bucket
count (2 bytes); a 3-byte offset per bucket (0 for an empty one); in each bucket a count byte
and pairs of 3-byte OUI and 3-byte offset; each name as a length byte and UTF-8 bytes. Every
offset counts from the end of the field that holds it. A name's first space is stored as a
line break, which splits it into its short first part and the rest.
"""
import csv
import os
import struct
import sys

BUCKETS = 16381  # a prime near half the registry's size: buckets hold a few entries each
MAX_COUNT = MAX_NAME = 127  # a count or length byte each; the committed table keeps below 128


def u24(value):
    assert 0 <= value < 1 << 24
    return struct.pack('<I', value)[:3]


def encode(name):
    data = name.strip().replace(' ', '\n', 1).encode('utf-8')[:MAX_NAME]
    return data.decode('utf-8', 'ignore').encode('utf-8')  # drops a character cut in two


def main(source, target):
    vendors = {}
    with open(source, encoding='utf-8', newline='') as f:
        for row in csv.DictReader(f):
            oui = int(row['Assignment'], 16)
            # The reader clears the multicast and local bits before it looks up, so such
            # assignments can't be found; of a repeated assignment the first stays.
            if not oui & 0x30000:
                vendors.setdefault(oui, encode(row['Organization Name']))
    buckets = [[] for _ in range(BUCKETS)]
    for oui in sorted(vendors):
        buckets[oui % BUCKETS].append(oui)
    assert max(map(len, buckets)) <= MAX_COUNT

    names = {}  # each distinct name is stored once, after all buckets
    area = bytearray()
    for data in vendors.values():
        if data not in names:
            names[data] = len(area)
            area += bytes([len(data)]) + data
    total = sum(1 + 6 * len(bucket) for bucket in buckets if bucket)
    bucket_area = bytearray()
    table = bytearray()
    for i, bucket in enumerate(buckets):
        if not bucket:
            table += u24(0)
            continue
        table += u24(3 * (BUCKETS - i - 1) + len(bucket_area))
        bucket_area.append(len(bucket))
        for oui in bucket:
            after = len(bucket_area) + 6
            bucket_area += u24(oui) + u24(total - after + names[vendors[oui]])
    header = b'ieee_oui' + struct.pack('<qH', int(os.path.getmtime(source)), BUCKETS)
    with open(target, 'wb') as f:
        f.write(header + table + bucket_area + area)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2] if len(sys.argv) > 2 else
         os.path.join(os.path.dirname(__file__), '..', 'src/main/res/raw/ieee_oui.bin'))
