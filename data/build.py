#!/usr/bin/env python3
# Builds the bundled content databases (src/main/assets/vojo_en.db, vojo_es.db), the newer copies
# the stand-in server offers for download (stubs/server/data/vojo_en.db, vojo_es.db) and the
# mapsforge map file of each way (stubs/server/data/w<wayId>.map).
# Run: python3 data/build.py
import math
import os
import sqlite3
import struct

DATA = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(DATA)
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
SERVER = os.path.join(ROOT, 'stubs', 'server', 'data')

# Conf version (epoch ms) of the databases the server offers; the bundled ones carry the version in common.sql
SERVER_VERSION = 1483228800000

# map file: one sub-file for every zoom level, blocks are the tiles of BASE_ZOOM
BASE_ZOOM = 10
MIN_ZOOM = 0
MAX_ZOOM = 21
MARGIN = 0.02
# map tags of the Poi categories (PoiCategory ids); special POIs (category 13) stay out of the map
CATEGORY_TAGS = {
	14: 'tourism=hotel', 15: 'tourism=hostel', 16: 'amenity=cinema', 17: 'amenity=restaurant',
	18: 'amenity=pharmacy', 19: 'amenity=pub', 20: 'shop=convenience', 21: 'amenity=hospital',
	22: 'office=company', 23: 'aeroway=aerodrome', 24: 'amenity=drinking_water', 25: 'tourism=attraction'
}


def read(name):
	with open(os.path.join(DATA, name), encoding='utf-8') as f:
		return f.read()


def build_db(lang, target, version=None):
	if os.path.exists(target):
		os.remove(target)
	db = sqlite3.connect(target)
	db.execute('PRAGMA page_size = 1024')
	db.executescript(read('schema.sql') + read('common.sql') + read('vojo_%s.sql' % lang))
	if version is not None:
		db.execute("UPDATE Conf SET value=? WHERE key='version'", (version,))
		# the newer content changed one place: the octopus house
		db.execute("UPDATE Poi SET updated=? WHERE id='000000000000000000000005'", (version // 1000,))
	db.commit()
	db.execute('VACUUM')
	db.close()


def decode_poly(path):
	# Google encoded polyline, a backslash escapes the next character (as BBPolyline reads it)
	points, index, lat, lng = [], 0, 0, 0
	while index < len(path):
		values = []
		for _ in range(2):
			shift = result = 0
			while True:
				c = path[index]
				index += 1
				if c == '\\':
					index += 1
				b = ord(c) - 63
				result |= (b & 0x1f) << shift
				shift += 5
				if b < 0x20:
					break
			values.append(~(result >> 1) if result & 1 else result >> 1)
		lat += values[0]
		lng += values[1]
		points.append((lat / 1e5, lng / 1e5))
	return points


def vbe_u(n):
	out = bytearray()
	while n > 0x7f:
		out.append((n & 0x7f) | 0x80)
		n >>= 7
	out.append(n)
	return bytes(out)


def vbe_s(n):
	m, out = abs(n), bytearray()
	while m > 0x3f:
		out.append((m & 0x7f) | 0x80)
		m >>= 7
	out.append(m | (0x40 if n < 0 else 0))
	return bytes(out)


def string(s):
	data = s.encode('utf-8')
	return vbe_u(len(data)) + data


def micro(d):
	return int(round(d * 1e6))


# tile numbers and tile corners as org.mapsforge.core.util.MercatorProjection computes them
def tile_x(lng, zoom):
	return int(min(max((lng + 180) / 360 * 256 * 2 ** zoom / 256, 0), 2 ** zoom - 1))


def tile_y(lat, zoom):
	sin = math.sin(lat * (math.pi / 180))
	size = 256 * 2 ** zoom
	pixel = min(max(0, (0.5 - math.log((1 + sin) / (1 - sin)) / (4 * math.pi)) * size), size)
	return int(min(max(pixel / 256, 0), 2 ** zoom - 1))


def tile_lng(x, zoom):
	return 360 * ((x * 256.0) / (256 << zoom) - 0.5)


def tile_lat(y, zoom):
	v = 0.5 - (y * 256.0) / (256 << zoom)
	return 90 - 360 * math.atan(math.exp(-v * (2 * math.pi))) / math.pi


def map_features(db, way_id):
	# ways: the stages of the way; POIs: the stage towns and the Poi rows of its stages
	ways, pois = [], []
	stages = db.execute('SELECT Way.title, Stage.name, Stage.poly FROM Stage, Way WHERE Stage.wayId = Way._id AND Way._id = ? ORDER BY Stage.position', (way_id,)).fetchall()
	for i, (title, name, poly) in enumerate(stages):
		points = decode_poly(poly)
		ways.append((['highway=path'], title, points))
		towns = name.split(' - ')
		pois.append((['place=town'], towns[0], points[0]))
		if i == len(stages) - 1:
			pois.append((['place=city'], towns[-1], points[-1]))
	for name, lat, lng, category in db.execute('SELECT Poi.name, Poi.lat, Poi.lng, Poi.categoryId FROM Poi, StagePoi, Stage WHERE Poi.id = StagePoi.poiId AND StagePoi.stageId = Stage._id AND Stage.wayId = ? ORDER BY Poi.id', (way_id,)):
		if category in CATEGORY_TAGS:
			pois.append(([CATEGORY_TAGS[category]], name, (lat, lng)))
	return ways, pois


def build_map(source, way_id, target, date):
	db = sqlite3.connect(source)
	ways, pois = map_features(db, way_id)
	db.close()
	lats = [p[0] for w in ways for p in w[2]] + [p[2][0] for p in pois]
	lngs = [p[1] for w in ways for p in w[2]] + [p[2][1] for p in pois]
	bbox = [micro(v) / 1e6 for v in (min(lats) - MARGIN, min(lngs) - MARGIN, max(lats) + MARGIN, max(lngs) + MARGIN)]
	poi_tags = sorted(set(t for p in pois for t in p[0]))
	way_tags = sorted(set(t for w in ways for t in w[0]))

	left, right = tile_x(bbox[1], BASE_ZOOM), tile_x(bbox[3], BASE_ZOOM)
	top, bottom = tile_y(bbox[2], BASE_ZOOM), tile_y(bbox[0], BASE_ZOOM)
	blocks = []
	for y in range(top, bottom + 1):
		for x in range(left, right + 1):
			north, south = tile_lat(y, BASE_ZOOM), tile_lat(y + 1, BASE_ZOOM)
			west, east = tile_lng(x, BASE_ZOOM), tile_lng(x + 1, BASE_ZOOM)
			inside = lambda p: south <= p[0] <= north and west <= p[1] <= east
			block_pois = [p for p in pois if inside(p[2])]
			# a way goes into every block its bounding box touches, with all its nodes
			block_ways = [w for w in ways if min(p[0] for p in w[2]) <= north and max(p[0] for p in w[2]) >= south
				and min(p[1] for p in w[2]) <= east and max(p[1] for p in w[2]) >= west]
			if not block_pois and not block_ways:
				blocks.append(b'')
				continue
			data = bytearray()
			for tags, name, (lat, lng) in block_pois:
				data += vbe_s(micro(lat - north)) + vbe_s(micro(lng - west))
				data += bytes([0x50 | len(tags)]) + b''.join(vbe_u(poi_tags.index(t)) for t in tags)
				data += bytes([0x80]) + string(name)
			way_data = bytearray()
			for tags, name, points in block_ways:
				w = bytearray(struct.pack('>H', 0xffff))
				w += bytes([0x50 | len(tags)]) + b''.join(vbe_u(way_tags.index(t)) for t in tags)
				w += bytes([0x80]) + string(name) + vbe_u(1) + vbe_u(len(points))
				w += vbe_s(micro(points[0][0] - north)) + vbe_s(micro(points[0][1] - west))
				for a, b in zip(points, points[1:]):
					w += vbe_s(micro(b[0]) - micro(a[0])) + vbe_s(micro(b[1]) - micro(a[1]))
				way_data += vbe_u(len(w)) + w
			# zoom table: every element shows from the lowest zoom level on
			zoom_table = vbe_u(len(block_pois)) + vbe_u(len(block_ways)) + (vbe_u(0) + vbe_u(0)) * (MAX_ZOOM - MIN_ZOOM)
			blocks.append(zoom_table + vbe_u(len(data)) + bytes(data) + bytes(way_data))

	index, pointer = bytearray(), 5 * len(blocks)
	for block in blocks:
		index += struct.pack('>Q', pointer)[3:]
		pointer += len(block)
	sub_file = bytes(index) + b''.join(blocks)

	def header(file_size, start):
		h = struct.pack('>iqq', 3, file_size, date)
		h += struct.pack('>iiii', *[micro(v) for v in bbox]) + struct.pack('>h', 256)
		h += string('Mercator') + bytes([0])
		h += struct.pack('>h', len(poi_tags)) + b''.join(string(t) for t in poi_tags)
		h += struct.pack('>h', len(way_tags)) + b''.join(string(t) for t in way_tags)
		h += bytes([1, BASE_ZOOM, MIN_ZOOM, MAX_ZOOM]) + struct.pack('>qq', start, len(sub_file))
		return b'mapsforge binary OSM' + struct.pack('>i', len(h)) + h

	start = len(header(0, 0))
	with open(target, 'wb') as f:
		f.write(header(start + len(sub_file), start) + sub_file)


def main():
	os.makedirs(ASSETS, exist_ok=True)
	os.makedirs(SERVER, exist_ok=True)
	for lang in ('en', 'es'):
		build_db(lang, os.path.join(ASSETS, 'vojo_%s.db' % lang))
		build_db(lang, os.path.join(SERVER, 'vojo_%s.db' % lang), SERVER_VERSION)
	db = sqlite3.connect(os.path.join(ASSETS, 'vojo_en.db'))
	way_ids = [row[0] for row in db.execute('SELECT _id FROM Way')]
	db.close()
	for way_id in way_ids:
		build_map(os.path.join(ASSETS, 'vojo_en.db'), way_id, os.path.join(SERVER, 'w%s.map' % way_id), SERVER_VERSION)


if __name__ == '__main__':
	main()
