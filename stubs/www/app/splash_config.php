{"splash_image": "http://127.0.0.1:8000/picture.png", "splash_link": "http://127.0.0.1:8000/", "splash_duration": 3}
